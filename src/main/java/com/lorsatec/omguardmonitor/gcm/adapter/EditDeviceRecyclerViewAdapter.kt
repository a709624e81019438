/*
 * Lists each device held by P2PDevManager in a RecyclerView row showing its cam_name, with a
 * setting and a delete button. The adapter itself is the click listener for the row and for both
 * buttons. Each of these views carries its position as a tag, and every click is reported through
 * onSubViewItemClick, so onItemClick is never called from here. refresh posts notifyDataSetChanged
 * to the main looper, so callers on any thread can use it.
 */
package com.lorsatec.omguardmonitor.gcm.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager

class EditDeviceRecyclerViewAdapter(private val context: Context, private val p2pDevManager: P2PDevManager) :
    RecyclerView.Adapter<EditDeviceRecyclerViewAdapter.ViewHolder>(), View.OnClickListener {

    companion object {
        // 아래 오버라이딩 메서드(getItemViewType)에서 item 의 view 종류를 구분할때 이용
        const val VIEW_TYPE_ITEM = 1
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textViewCameraName: TextView? = null
        var imageBtnSetting: ImageButton? = null
        var imageBtnDelete: ImageButton? = null

        init {
            textViewCameraName = view.findViewById(R.id.textViewCameraName)
            imageBtnSetting = view.findViewById(R.id.imageBtnSetting)
            imageBtnDelete = view.findViewById(R.id.imageBtnDelete)
        }
    }

    override fun getItemCount(): Int {
        // getDevicesCount bounds the positions that onBindViewHolder passes to getDevice.
        return p2pDevManager.getDevicesCount();
    }

    interface OnItemClickListener {

        fun onSubViewItemClick(view: View, position: Int)
        fun onItemClick(view: View, position: Int)
    }

    fun refresh() {
        // Posting runs the notification on the UI thread even when refresh is called from a
        // background callback. The update then happens after refresh returns.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                notifyDataSetChanged()
            }
        })
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    override fun onClick(v: View) {
        if (mOnItemClickListener != null)  {
            // Row and button clicks all land here, so the receiver must inspect the view to tell
            // them apart. The position comes from the tag set during binding.
            mOnItemClickListener!!.onSubViewItemClick(v, v.tag as Int)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.v("hsc", "onCreateViewHolder")
        val view: View = LayoutInflater.from(context)
            .inflate(R.layout.edit_device, parent, false)
        view.setOnClickListener(this);
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.v("hsc", "onBindViewHolder")
        // The !! means binding throws if edit_device has no textViewCameraName.
        holder.textViewCameraName!!.setText((p2pDevManager.getDevice(position)).cam_name)
        setFunctionViews(holder, position)
        // Set on every bind because recycled rows take on new positions.
        holder.itemView.setTag(position)
    }

    private fun setFunctionViews(holder: ViewHolder, position: Int) {
        // Tag and listener are reapplied on each bind because holders are reused for other
        // positions.
        holder.imageBtnSetting!!.setTag(position)
        holder.imageBtnSetting!!.setOnClickListener(this)
        holder.imageBtnDelete!!.setTag(position)
        holder.imageBtnDelete!!.setOnClickListener(this)
    }

    override fun getItemViewType(position: Int): Int {
        // 일단 지금은 item 이 서로 다른 view를 가지는 경우가 없어서 VIEW_TYPE_ITEM 을 리턴하겠지만,
        // 만약 position 에 따라 view가 다르다면 position에 따라 다른값이 리턴되게 하면 된다.
        return VIEW_TYPE_ITEM
    }


}
