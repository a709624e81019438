/*
 * Shows one row per valid RF device in optexDoorChimeInfo, each with its door chime name and a
 * setting and a delete button. onBindViewHolder stores the row's position as the tag on the row
 * and on both buttons. The two click listeners read that tag back and report the position to the
 * registered OnItemClickListener: row clicks go to onItemClick, and button clicks go to
 * onSubViewItemClick with the name looked up again. Changes to optexDoorChimeInfo only appear once
 * refresh re-binds the rows.
 */
package com.lorsatec.omguardmonitor.gcm.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo

class EditDIRecyclerViewAdapter(private val context: Context, private val optexDoorChimeInfo: OptexDoorChimeInfo) :
    RecyclerView.Adapter<EditDIRecyclerViewAdapter.ViewHolder>(), View.OnClickListener {

    companion object {
        // 아래 오버라이딩 메서드(getItemViewType)에서 item 의 view 종류를 구분할때 이용
        const val VIEW_TYPE_ITEM = 1
    }

    /**
     * Stays null until setOnItemClickListener is called, and both click paths drop the click while
     * it is unset.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textViewDIName: TextView? = null
        var imageBtnDISetting: ImageButton? = null
        var imageBtnDIDelete: ImageButton? = null

        init {
            textViewDIName = view.findViewById(R.id.textViewDIName)
            imageBtnDISetting = view.findViewById(R.id.imageBtnDISetting)
            imageBtnDIDelete = view.findViewById(R.id.imageBtnDIDelete)
        }
    }

    override fun getItemCount(): Int {
        // This count bounds the positions passed to getDoorChimeName, so a count of 3 binds
        // positions 0, 1 and 2.
        return optexDoorChimeInfo.validRfDeviceCount;
    }

    interface OnItemClickListener {

        fun onSubViewItemClick(view: View, position: Int, name: String?)
        fun onItemClick(view: View, position: Int)
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    override fun onClick(v: View) {
        // The position comes from the tag set at the row's latest bind, not from the holder.
        if (mOnItemClickListener != null)  mOnItemClickListener!!.onItemClick(v, v.tag as Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.v("hsc", "onCreateViewHolder")
        val view: View = LayoutInflater.from(context)
            .inflate(R.layout.edit_di_item, parent, false)
        // The adapter is set once per inflated row and stays across rebinds, so only the tag
        // changes per position.
        view.setOnClickListener(this);
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.v("hsc", "onBindViewHolder")
        // This must be redone on every bind because recycled rows move to new positions, and
        // onClick relies on it.
        holder.itemView.setTag(position)

        holder.textViewDIName?.setText(optexDoorChimeInfo.getDoorChimeName(position))

        holder.imageBtnDISetting?.apply {
            // Both buttons share one listener, so the receiver tells setting from delete by the
            // view it gets.
            setOnClickListener (onSubViewItemClick)
            tag = position
        }

        holder.imageBtnDIDelete?.apply {
            setOnClickListener (onSubViewItemClick)
            tag = position
        }
    }

    override fun getItemViewType(position: Int): Int {
        // 일단 지금은 item 이 서로 다른 view를 가지는 경우가 없어서 VIEW_TYPE_ITEM 을 리턴하겠지만,
        // 만약 position 에 따라 view가 다르다면 position에 따라 다른값이 리턴되게 하면 된다.
        return VIEW_TYPE_ITEM
    }

    private val onSubViewItemClick: View.OnClickListener = object: View.OnClickListener {
        override fun onClick(view: View) {
            // 클릭 이벤트가 발생한 뷰의 pos 값을 받아옵니다.
            val position = view.tag as Int
            if (mOnItemClickListener != null)
                // The name is read at click time, so it reflects optexDoorChimeInfo then, not at
                // bind time.
                mOnItemClickListener?.onSubViewItemClick(view, position, getDiName(position))
        }
    }

    private  fun getDiName(position: Int) : String {
        return optexDoorChimeInfo.getDoorChimeName(position)
    }

}
