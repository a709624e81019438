/*
 * Feeds the draglistview library with the devices held by a P2PDevManager, one (id, camera name)
 * pair per device, so the user can reorder them by a drag handle. Rows are inflated from the
 * layout id passed in. Each row's settings and delete buttons share the single external click
 * listener, and the row position stored in each button's tag tells it which row was clicked.
 * refresh() rebuilds the pairs from the manager on the main thread and then redraws the list.
 */
package com.lorsatec.omguardmonitor.gcm.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.Pair
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.woxthebox.draglistview.DragItemAdapter

class DeviceEeitorDraggableAdapter(
    private val context: Context,
    private val p2pDevManager: P2PDevManager,
    var layoutId: Int,
    onClickListener: View.OnClickListener
) : DragItemAdapter<Pair<Long, String>, DeviceEeitorDraggableAdapter.ViewHolder>() {
    private val mItemArray = ArrayList<Pair<Long, String>>()
    private val mOnItemClickListener: View.OnClickListener

    init {
        mOnItemClickListener = onClickListener
        loadMsDevsToItemArray()
    }

    // Each device's list index serves as its unique item id
    private fun loadMsDevsToItemArray() {
        mItemArray.clear()
        // Ids are the manager's indexes at load time; they stay with their pairs when rows are
        // dragged, so getUniqueItemId stays stable until the next reload.
        for (i in 0 until p2pDevManager.getDevicesCount()) mItemArray.add(
            Pair(
                i.toLong(),
                p2pDevManager.getDevice(i).cam_name
            )
        )
        // The base adapter is given this same list, and each reload clears and refills it in
        // place.
        mItemList = mItemArray
    }

    override fun getUniqueItemId(position: Int): Long {
        return mItemList[position].first!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.v("hsc", "onCreateViewHolder")
        val view = LayoutInflater.from(context).inflate(
            layoutId,
            parent, false
        )
        // Dragging starts from the devsEditorImgSort view; false turns off drag-on-long-press.
        return ViewHolder(view, R.id.devsEditorImgSort, false)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Lets the library's own binding run before the row's views are filled.
        super.onBindViewHolder(holder, position)
        Log.v("hsc", "onBindViewHolder")
        val text = mItemList[position].second
        holder.textViewCameraName!!.text = text
        setFunctionViews(holder, position)
    }

    private fun setFunctionViews(holder: ViewHolder, position: Int) {
        // The row view carries the whole (id, name) pair, while the buttons below carry only the
        // position.
        holder.itemView.tag = mItemList[position]
        // The shared listener can tell rows apart only by this tag, so it holds the adapter
        // position as of the last bind.
        holder.imageBtnSetting!!.tag = position
        holder.imageBtnSetting!!.setOnClickListener(mOnItemClickListener)
        holder.imageBtnDelete!!.tag = position
        holder.imageBtnDelete!!.setOnClickListener(mOnItemClickListener)
    }

    fun refresh() {
        val handler = Handler(Looper.getMainLooper())
        // Posting lets refresh be called from any thread. The reload and notify run later on the
        // main looper, not before refresh returns.
        handler.post(Runnable {
            loadMsDevsToItemArray()
            notifyDataSetChanged()
        })
    }

    inner class ViewHolder(itemView: View, handleResId: Int, dragOnLongPress: Boolean) :
        DragItemAdapter.ViewHolder(itemView, handleResId, dragOnLongPress) {
        var textViewCameraName: TextView?
        var imageBtnSetting: ImageView?
        var imageBtnDelete: ImageView?

        init {
            textViewCameraName = itemView.findViewById<View>(R.id.devsEditorTv) as TextView?
            imageBtnSetting = itemView.findViewById<View>(R.id.devsEditorImgEdit) as ImageView?
            imageBtnDelete = itemView.findViewById<View>(R.id.devsEditorImgDel) as ImageView?
        }
    }
}
