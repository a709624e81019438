/*
 * Shows the door chime entries of an OptexDoorChimeInfo as a RecyclerView list of at most four
 * rows. When fewer than four valid devices exist, a trailing "add" row follows them. Names and
 * counts are read live from the info object, so refresh() only needs to re-bind the rows. Each
 * bound row carries its position in its tag, which the shared click handler passes to the
 * registered OnItemClickListener. The lock icon appears only on the row whose door chime index
 * equals the unlock index given at construction.
 */
package com.lorsatec.omguardmonitor.gcm.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo
import kotlin.math.min

class DIListRecyclerViewAdapter constructor(
    private val context: Context,
    private val optexDoorChimeInfo: OptexDoorChimeInfo,
    unlockIndex: Int
) : RecyclerView.Adapter<DIListRecyclerViewAdapter.ViewHolder>(), View.OnClickListener {

    companion object {
        const val VIEW_TYPE_ADD = 0x0000
        const val VIEW_TYPE_ITEM = 0x0001
        const val DI_MAX_COUNT = 4
    }

    /**
     * Always overwritten in init with the constructor argument; it holds a door chime index, not a
     * list position.
     */
    private var unlockIndex = -1
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onSubViewItemClick(view: View, position: Int)
    }

    init {
        this.unlockIndex = unlockIndex
    }

    // The slot right after the last device is the "add" entry while there is still room
    override fun getItemViewType(position: Int): Int {
        val validRfDeviceCount = optexDoorChimeInfo.validRfDeviceCount
        // Example: with two valid devices, positions 0 and 1 are items and 2 is the add row; with
        // four, no position matches, so all rows are items.
        return if (validRfDeviceCount < DI_MAX_COUNT && validRfDeviceCount == position) {
            VIEW_TYPE_ADD
        } else VIEW_TYPE_ITEM
    }

    override fun getItemCount(): Int {
        // The extra slot is for the add row, and min caps the count at four. Example: 2 devices
        // give 3 rows, while 4 or more give 4 rows.
        val displaySize = optexDoorChimeInfo.validRfDeviceCount + 1
        return min(
            displaySize,
            DI_MAX_COUNT
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.v("hsc", "onCreateViewHolder")
        val view: View
        if (viewType == VIEW_TYPE_ADD) {
            view = LayoutInflater.from(context).inflate(
                R.layout.di_list_item_empty,
                parent, false
            )
        } else view = LayoutInflater.from(context).inflate(
            R.layout.di_list_item,
            parent, false
        )
        // The adapter itself handles row clicks, and onClick relies on the tag that
        // onBindViewHolder sets.
        view.setOnClickListener(this)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.v("hsc", "onBindViewHolder")
        // Every row is tagged, the add row included, so onClick's cast to Int holds for any row
        // that has been bound.
        holder.itemView.tag = position
        if (holder.textViewDIName != null) {
            // The add layout has no name view, so this branch runs only for device rows, using the
            // adapter position as the info's index.
            holder.textViewDIName!!.setText(optexDoorChimeInfo.getDoorChimeName(position))
        }
        if (holder.imageViewUnlock != null) {
            val doorChimeIndex: Int = optexDoorChimeInfo.getDoorChimeIndex(position)
            val visible: Int
            // Matches the stored index against each row's door chime index, so at most one row per
            // matching index shows the icon.
            visible = if (unlockIndex == doorChimeIndex) View.VISIBLE else View.GONE
            holder.imageViewUnlock!!.setVisibility(visible)
        }
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener!!.onItemClick(v, v.getTag() as Int)
        }
    }

    private val onSubViewItemClick: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener!!.onSubViewItemClick(v, v.getTag() as Int)
            }
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textViewDIName: TextView?
        var imageViewUnlock: ImageView?

        // Either view may be absent, e.g. in the "add" item layout
        init {
            textViewDIName = view.findViewById<View>(R.id.textViewDIName) as TextView?
            imageViewUnlock = view.findViewById<View>(R.id.imageViewUnlock) as ImageView?
        }
    }
}
