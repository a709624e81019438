/*
 * Shows the cameras held by a P2PDevManager as a RecyclerView list, with one extra "add camera"
 * cell at the end. The item count and view type both come from the manager's device count, so the
 * add cell is always the last position. Binding fills each camera row's name, preview, status
 * icon, status text and button state from the device's connection info. The adapter listens for
 * manager events between onResume and onPause and redraws by posting notifyDataSetChanged to the
 * main looper. Row and button clicks are forwarded to an OnItemClickListener, with the position
 * read back from the view tag.
 */
package com.lorsatec.omguardmonitor.gcm.adapter

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.sdk.p2p.device.P2PDev

class CameraListRecyclerViewAdapter(private var context: Context, private var p2pDevManager: P2PDevManager) : RecyclerView.Adapter<CameraListRecyclerViewAdapter.ViewHolder>(), P2PDevManager.P2PEventListener, View.OnClickListener {

    /**
     * There is only one click listener; while it is null, row and sub-view clicks are ignored.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    /**
     * This listener is shared by the three buttons and the name text. The position comes from the
     * Int tag that onBindViewHolder sets on each of these views.
     */
    private val onSubViewItemClick = object : View.OnClickListener {
        override
        fun onClick(view: View) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener!!.onSubViewItemClick(view, view.tag as Int)
            }
        }
    }

    /**
     * The add cell is the position equal to the device count. With 3 devices, positions 0..2 are
     * cameras and position 3 is the add cell. With no devices, position 0 is the add cell.
     */
    override fun getItemViewType(position: Int): Int {
        return if (p2pDevManager!!.getDevicesCount() == position) {
            VIEW_TYPE_ADD
        } else {
            VIEW_TYPE_ITEM
        }
    }

    /**
     * The +1 is the trailing add cell, so the count is never zero.
     */
    override fun getItemCount(): Int {
        return p2pDevManager!!.getDevicesCount() + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.v("hsc", "onCreateViewHolder")
        val itemView: View
        if (viewType == VIEW_TYPE_ADD) {
            itemView = LayoutInflater.from(context).inflate(R.layout.add_new_camera, parent, false)
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.exist_camera, parent, false)
        }
        // Whole-row clicks in both layouts go to this adapter's onClick.
        itemView.setOnClickListener(this)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.v("hsc", "onBindViewHolder")
        // The tag is reset on every bind because recycled holders move between positions. onClick
        // reads it back as the item position.
        holder.itemView.tag = position
        // The add layout may not contain these views, so findViewById leaves them null and these
        // checks skip them.
        if (holder.imageBtnDISetup != null) {
            holder.imageBtnDISetup!!.setOnClickListener(onSubViewItemClick)
            holder.imageBtnDISetup!!.tag = position
        }
        if (holder.imageBtnEventList != null) {
            holder.imageBtnEventList!!.setOnClickListener(onSubViewItemClick)
            holder.imageBtnEventList!!.tag = position
        }
        if (holder.imageBtnSetting != null) {
            holder.imageBtnSetting!!.setOnClickListener(onSubViewItemClick)
            holder.imageBtnSetting!!.tag = position
        }
        if (holder.textViewCameraName != null) {
            holder.textViewCameraName!!.setOnClickListener(onSubViewItemClick)
            holder.textViewCameraName!!.tag = position
        }
        // The position equal to the count is the add cell, which has no device behind it. Only
        // camera rows get a name and status, and they rely on exist_camera having
        // textViewCameraName.
        if (p2pDevManager!!.getDevicesCount() > 0) {
            if (p2pDevManager!!.getDevicesCount() != position) {
                val name = p2pDevManager!!.getDevice(position).cam_name
                holder.textViewCameraName!!.text = name
                setViewByStatus(holder, position)
            }
        }
    }

    /**
     * Looks up the device once and passes it to the preview, status and button setters in turn.
     */
    private fun setViewByStatus(holder: ViewHolder, position: Int) {
        val p2pDev = p2pDevManager!!.getDevice(position)
        setPreview(holder, p2pDev)
        setStatusViews(holder, p2pDev)
        setFunctionViews(holder, p2pDev)
    }

    /**
     * There are three cases. A connected device (CONNECTED or higher) shows its snapshot, or no
     * image if it has none. A device that is not connected but has a snapshot shows it at 50%
     * alpha. Otherwise the image is cleared and the background colour shows the state: connecting,
     * wrong DID or password, or the disconnected default.
     */
    private fun setPreview(holder: ViewHolder, p2pDev: P2PDev) {
        if (p2pDev.getConnInfo() >= P2PDev.CONN_INFO_CONNECTED) {
            val bmp = p2pDev.getSnapshot()
            if (bmp != null)
                holder.imgViewPreview!!.setImageBitmap(bmp)
            else
                holder.imgViewPreview!!.setImageBitmap(null)
        } else if (p2pDev.getSnapshot() != null) {
            holder.imgViewPreview!!.setImageBitmap(getTransparentBitmap(p2pDev.getSnapshot(), 50))
        } else {
            var BackgroundColor = R.color.deviceListStatusBackgrondDisconnected
            when (p2pDev.getConnInfo()) {
                P2PDev.CONN_INFO_CONNECTING -> BackgroundColor = R.color.deviceListStatusBackgrondConnecting
                 P2PDev.CONN_INFO_CONNECT_WRONG_DID, P2PDev.CONN_INFO_CONNECT_WRONG_PWD -> BackgroundColor = R.color.deviceListStatusBackgrondWrongDevice
                else -> if (p2pDev.isBatterySupported()) {
                }
            }
            holder.imgViewPreview!!.setImageBitmap(null)
            holder.imgViewPreview!!.setBackgroundColor(ContextCompat.getColor(context, BackgroundColor))
        }
    }

    /**
     * Copies all width*height pixels into an IntArray, rewrites each pixel's alpha, and builds a
     * new ARGB_8888 bitmap. The source bitmap is left untouched.
     */
    private fun getTransparentBitmap(sourceImg: Bitmap, alphaPercent: Int): Bitmap {
        var argb: Int
        val buffer = IntArray(sourceImg.width * sourceImg.height)
        sourceImg.getPixels(buffer, 0, sourceImg.width, 0, 0, sourceImg.width, sourceImg.height)
        // alpha value scaled from a 0..100 percentage
        val alpha = alphaPercent * 255 / 100

        var i = 0
        while (i < buffer.size) {
            argb = buffer[i]
            // Each pixel keeps its RGB bits and gets the new alpha in the top byte, so any alpha
            // the snapshot already had is lost. With alphaPercent 50, alpha is 50 * 255 / 100 = 127
            // after integer division.
            buffer[i] = alpha shl 24 or (argb and 0x00FFFFFF)
            i += 1
        }

        return Bitmap.createBitmap(buffer, sourceImg.width, sourceImg.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * The default is the disconnected image. Connected states, and also connecting, connect-fail
     * and session-closed, get the connected image. A wrong DID or password gets the wrong-device
     * image.
     */
    private fun getStatusImageResId(p2pDev: P2PDev): Int {
        var imageResId = R.mipmap.img_disconnected_01
        if (p2pDev.getConnInfo() >= P2PDev.CONN_INFO_CONNECTED) {
            imageResId = R.mipmap.img_connected_01
        } else {
            when (p2pDev.getConnInfo()) {
                P2PDev.CONN_INFO_CONNECTING, P2PDev.CONN_INFO_CONNECT_FAIL, P2PDev.CONN_INFO_SESSION_CLOSED -> imageResId = R.mipmap.img_connected_01
                P2PDev.CONN_INFO_CONNECT_WRONG_DID, P2PDev.CONN_INFO_CONNECT_WRONG_PWD -> imageResId = R.mipmap.img_wrong_device_password_01
                else -> if (p2pDev.isBatterySupported()) {
                }
            }
        }
        return imageResId
    }

    private fun setStatusViews(holder: ViewHolder, p2pDev: P2PDev) {
        holder.imgViewStatus!!.setImageResource(getStatusImageResId(p2pDev))
        holder.textViewCameraStatus!!.text = getStatusText(p2pDev)
        holder.textViewCameraStatus!!.setTextColor(getStatusTextColor(p2pDev))
    }

    /**
     * Connected maps to live_view, connecting to connecting, wrong DID to disconnected, and wrong
     * password to wrong_device_password. Any other state leaves the id at 0.
     */
    private fun getStatusText(p2pDev: P2PDev): String {
        var statusTextResId = 0
        if (p2pDev.getConnInfo() >= P2PDev.CONN_INFO_CONNECTED) {
            statusTextResId = R.string.live_view
        } else {
            when (p2pDev.getConnInfo()) {
                P2PDev.CONN_INFO_CONNECTING -> statusTextResId = R.string.connecting
                 P2PDev.CONN_INFO_CONNECT_WRONG_DID -> statusTextResId = R.string.disconnected
                 P2PDev.CONN_INFO_CONNECT_WRONG_PWD -> statusTextResId = R.string.wrong_device_password
                else -> {
                    p2pDev.isBatterySupported()
                }
            }
        }

        // A resource id of 0 means no text was chosen, so the row shows a single space instead of
        // doing a resource lookup.
        if(statusTextResId > 0) {
            return context.resources.getString(statusTextResId)
        } else {
            return " "
        }
    }

    /**
     * Connected states get the connected colour. Connecting, the two wrong-credential states,
     * connect-fail and session-closed share the connecting colour. All other states keep the
     * disconnected colour.
     */
    private fun getStatusTextColor(p2pDev: P2PDev): Int {
        var colorResId = R.color.deviceListStatusTextDisconnected
        if (p2pDev.getConnInfo() >= P2PDev.CONN_INFO_CONNECTED) {
            colorResId = R.color.deviceListStatusTextConnected
        } else {
            when (p2pDev.getConnInfo()) {
                P2PDev.CONN_INFO_CONNECTING, P2PDev.CONN_INFO_CONNECT_WRONG_DID, P2PDev.CONN_INFO_CONNECT_WRONG_PWD, P2PDev.CONN_INFO_CONNECT_FAIL, P2PDev.CONN_INFO_SESSION_CLOSED -> colorResId = R.color.deviceListStatusTextConnecting
                else -> p2pDev.isBatterySupported()
            }
        }
        return ContextCompat.getColor(context, colorResId)
    }

    /**
     * The buttons use the same CONNECTED threshold as the live-view text, so they can be pressed
     * only when the status reads live view.
     */
    private fun setFunctionViews(holder: ViewHolder, p2pDev: P2PDev) {
        val btnEnabled = p2pDev.getConnInfo() >= P2PDev.CONN_INFO_CONNECTED
        holder.imageBtnSetting!!.isEnabled = btnEnabled
        holder.imageBtnEventList!!.isEnabled = btnEnabled
        holder.imageBtnDISetup!!.isEnabled = btnEnabled
    }

    /**
     * Redraws every row after the manager changes device state.
     */
    fun enterPowerSavingMode() {
        p2pDevManager!!.enterPowerSavingMode()
        notifyDataSetChanged()
    }

    /**
     * The public entry point always restarts connections for devices that are not connected.
     */
    fun refresh() {
        refresh(true)
    }

    /**
     * Refreshes the manager first, then walks every device. Connected devices are asked for one
     * frame from the stream. When restart is true, disconnected devices get background disconnect
     * enabled with the ActivityManager, the package name and 6, then startConn with i * 50. Device
     * 0 gets 0 and device 3 gets 150, so the starts are staggered. All rows are redrawn at the
     * end.
     */
    private fun refresh(restart: Boolean) {
        p2pDevManager!!.refresh()
        for (i in 0 until p2pDevManager!!.getDevicesCount()) {
            val p2pDev = p2pDevManager!!.getDevice(i)
            if (p2pDev.isConnected) {
                p2pDev.startGetOnePicFromRealStream()
            } else if (restart) {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                p2pDev.enableDisconnectInBackground(am, context.packageName, 6)
                p2pDev.startConn(i * 50)
            }
        }
        notifyDataSetChanged()
    }


    /**
     * Every field is nullable because the add layout lacks most of these views. Camera-row code
     * uses !! on them.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textViewCameraName: TextView? = view.findViewById(R.id.textViewCameraName)
        var textViewCameraStatus: TextView? = view.findViewById(R.id.textViewCameraStatus)

        var imgViewPreview: ImageView? = view.findViewById(R.id.imgViewPreview)
        var imgViewStatus: ImageView? = view.findViewById(R.id.imgViewStatus)

        var imageBtnSetting: ImageButton? = view.findViewById(R.id.imageBtnSetting)
        var imageBtnEventList: ImageButton? = view.findViewById(R.id.imageBtnEventList)
        var imageBtnDISetup: ImageButton? = view.findViewById(R.id.imageBtnDISetup)
    }

    /**
     * Pairs with onPause so manager events reach the adapter only between the two calls.
     */
    fun onResume() {
        p2pDevManager!!.registerListener(this)
    }

    fun onPause() {
        p2pDevManager!!.unregisterListener(this)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onSubViewItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    /**
     * Row click: the position comes from the tag set in onBindViewHolder.
     */
    override fun onClick(v: View) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener!!.onItemClick(v, v.tag as Int)
        }
    }

    /**
     * Reaching exactly CONNECTED makes the device sync its date and time. Every state change then
     * redraws the whole list.
     */
    override fun onStateChange(position: Int, state: Int) {
        if (state == P2PDev.CONN_INFO_CONNECTED) {
            p2pDevManager!!.getDevice(position).syncDateTime()
        }

        // Posting to a main-looper Handler makes notifyDataSetChanged run on the UI thread,
        // whatever thread delivered the event.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            // UI 작업을 수행
            notifyDataSetChanged()
        }
    }

    /**
     * Only OM_GET_ONE_PIC_FROM_STREAM triggers a redraw. Command 6 requests a frame and updates
     * cloud binding for that position without a redraw. Other codes are only logged.
     */
    override fun onCommandRecieved(position: Int, commandCode: Int, obj: Any?) {
        Log.v("hsc", "onCommandRecieved = " + commandCode)
        var notifyDataSetChanged = false
        when (commandCode) {
            P2PDev.OM_GET_ONE_PIC_FROM_STREAM -> notifyDataSetChanged = true
            6 -> {
                p2pDevManager!!.getDevice(position).startGetOnePicFromRealStream()
                p2pDevManager!!.updateCloudBindindInfo(position)
            }
        }


        if (notifyDataSetChanged) {

            val handler = Handler(Looper.getMainLooper())
            handler.post {
                // UI 작업을 수행
                notifyDataSetChanged()
            }

        }
    }


    /**
     * The view type values are used only to pick the layout in onCreateViewHolder: 0 is the add
     * cell and 1 is a camera row.
     */
    companion object {

        const val VIEW_TYPE_ITEM = 1 //CameraView
        const val VIEW_TYPE_ADD = 0 //addCameraView

    }

}
