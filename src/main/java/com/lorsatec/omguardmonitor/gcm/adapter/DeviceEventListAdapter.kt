/*
 * Shows a device's recorded events as list rows, each with a date, a time, a download button and a
 * delete checkbox. fetchEventList asks the P2PDev for events. Its reply comes in through
 * onCommandRecieved and is posted to handler, which replaces list and redraws the rows. Download
 * requests and their progress and results reach mOnItemEventListener the same way.
 * deleteSelectedItem sends delete requests on a worker thread, then swaps in the unselected items
 * through handler. setDeleteModeEnabled chooses whether each row shows its checkbox or its
 * download button.
 */
package com.lorsatec.omguardmonitor.gcm.adapter

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.sdk.general.DateFormat
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.io.EventInfo
import com.lorsatec.sdk.p2p.device.io.EventList
import java.io.File
import java.util.Collections
import java.util.LinkedList

class DeviceEventListAdapter(context: Context, p2pDevice: P2PDev?) :
        EventListAdapter(context, p2pDevice), View.OnClickListener {

    /**
     * Caches one row's child views so recycled rows skip findViewById. position is kept up to date
     * by getView and read back in onClick through the row's tag.
     */
    private class ViewHolder {

        var position: Int = 0

        var checkDelete: CheckBox? = null

        var textViewDate: TextView? = null
        var textViewTime: TextView? = null

        var btnDownload: ImageButton? = null

    }

    /**
     * Starts as an empty synchronized list and is never edited in place. It is replaced whole,
     * either by a fetch reply or by the survivors of a delete.
     */
    private var list: List<EventInfo>

    /**
     * Holds the latest fetch reply. It stays null until the first reply arrives, so isEventEnd may
     * only be called after that.
     */
    private var eventList: EventList? = null

    private var deleteModeEnabled: Boolean = false

    private val onSubViewItemClick = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (mOnItemEventListener != null) {
                // The position comes from the tag that getView sets on the download button.
                val position = view.tag as Int
                mOnItemEventListener!!.onSubViewItemClick(view, position)
            }
        }
    }

    init {

        list = Collections.synchronizedList(LinkedList<EventInfo>())
    }

    /**
     * Reuses convertView when it is given. The holder stored in the view's tag then supplies the
     * child views, and every field is rebound below because a recycled row still shows its
     * previous item.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val viewHolder: ViewHolder

        if (convertView == null) {
            convertView = (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.event_list_item, parent, false)

            viewHolder = ViewHolder()
            viewHolder.checkDelete = convertView!!.findViewById(R.id.checkDelete) as CheckBox
            viewHolder.textViewDate = convertView.findViewById(R.id.textViewDate) as TextView
            viewHolder.textViewTime = convertView.findViewById(R.id.textViewTime) as TextView
            viewHolder.btnDownload = convertView.findViewById(R.id.btnDownload) as ImageButton

            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        val item = getItem(position)

        // The old listener is removed before isChecked is set. Otherwise, rebinding a recycled row
        // would fire the listener of the row's previous item and overwrite that item's selected
        // flag.
        viewHolder.checkDelete!!.setOnCheckedChangeListener(null)
        viewHolder.checkDelete!!.isChecked = item.selected
        viewHolder.checkDelete!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                item.selected = isChecked
                checkAndNotifySelectAll()
            }
        })
        viewHolder.checkDelete!!.tag = position

        viewHolder.textViewDate!!.text = DateFormat.getLocalDate(item.utcTime)
        viewHolder.textViewTime!!.text = DateFormat.getLocalTime(item.utcTime)
        // The icon shows a check mark when the event's file already exists at the device's
        // download path. Otherwise it shows the download button image.
        if (checkFileOnStorage(item.utcTime, item.eventType, item.photoNumber)) {
            viewHolder.btnDownload!!.setImageResource(R.mipmap.img_check_01)
        } else {
            viewHolder.btnDownload!!.setImageResource(R.drawable.btn_select_download)
        }
        viewHolder.btnDownload!!.setOnClickListener(onSubViewItemClick)
        viewHolder.btnDownload!!.tag = position

        // Delete mode and normal mode each show exactly one of the two controls.
        if (deleteModeEnabled) {
            viewHolder.checkDelete!!.visibility = View.VISIBLE
            viewHolder.btnDownload!!.visibility = View.GONE
        } else {
            viewHolder.checkDelete!!.visibility = View.GONE
            viewHolder.btnDownload!!.visibility = View.VISIBLE
        }

        viewHolder.position = position
        // The adapter itself handles row clicks. onClick reads the ViewHolder from the row's tag
        // to find the position.
        convertView.setOnClickListener(this)

        return convertView
    }

    private fun checkAndNotifySelectAll() {
        if (mOnItemEventListener != null) {
            // The list counts as all selected only when the count matches the size. For example, 3
            // selected of 3 gives true and 2 of 3 gives false. An empty list gives 0 == 0, which
            // is true.
            val isAllSelected = getSelectedItemCount() == list.size
            mOnItemEventListener!!.onAllItemSelected(isAllSelected)
        }
    }

    private fun checkFileOnStorage(utcTime: Long, eventType: Int, photoNumber: Int): Boolean {
        val file = File(p2pDevice!!.getDownloadSDFilePath(utcTime, eventType, photoNumber))
        return file.exists()
    }

    override fun getItem(position: Int): EventInfo {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun fetchEventList(beginUtcTime: Long, endUtcTime: Long) {
        p2pDevice!!.fetchEventList(0, beginUtcTime, endUtcTime)
    }

    override fun setDeleteModeEnabled(enabled: Boolean) {
        this.deleteModeEnabled = enabled
        notifyDataSetChanged()
    }

    /**
     * The flags are set directly, so no checkbox listener fires and onAllItemSelected is not
     * called from here. The redraw only updates the checkboxes.
     */
    override fun setSelectAllCheckbox(selected: Boolean) {
        for (eventInfo in list) {
            eventInfo.selected = selected
        }

        notifyDataSetChanged()
    }

    /**
     * Runs on a new thread, so the progress callbacks reach the listener off the handler's thread.
     */
    override fun deleteSelectedItem() {
        Thread(object : Runnable {

            override fun run() {
                var currentIdx = 0
                // The total is counted before any delete. For 2 selected items the progress goes
                // (0,2), (1,2), (2,2).
                val totalCnt = getSelectedItemCount()
                if (mOnItemEventListener != null) {
                    mOnItemEventListener!!.onDeleteProgressUpdate(currentIdx, totalCnt)
                }

                val tmpList = Collections.synchronizedList(LinkedList<EventInfo>())
                // Loops over a copy taken while holding the list's lock, so the loop is not
                // affected by later changes to list.
                for (item in synchronized(list) { LinkedList(list) }) {
                    if (item.selected) {

                        p2pDevice!!.deleteEvent(0, item.utcTime, item.eventType, item.photoNumber)

                        currentIdx++
                        if (mOnItemEventListener != null) {
                            mOnItemEventListener!!.onDeleteProgressUpdate(currentIdx, totalCnt)
                        }
                    } else {
                        tmpList.add(item)
                    }
                }
                // The replacement keeps only the items that were not selected, so deleted events
                // drop out of the list. It is assigned on the handler's thread, after every
                // delete request has been sent.
                handler.post {
                    list = tmpList
                    notifyDataSetChanged()
                }

            }

        }).start()

    }

    override fun getSelectedItemCount(): Int {
        var cnt = 0
        for (item in list) {
            if (item.selected) {
                cnt++
            }
        }
        return cnt
    }

    /**
     * If the file already exists, the listener gets DOWNLOAD_FILE_EXIST and nothing is requested.
     * Otherwise the device is asked for the file, and its progress and result come back through
     * handler.
     */
    override fun downloadEvent(position: Int) {
        val item = getItem(position)
        if (checkFileOnStorage(item.utcTime, item.eventType, item.photoNumber)) {
            if (mOnItemEventListener != null) {
                // file is already on storage
                mOnItemEventListener!!.onDownloadStatusUpdate(DOWNLOAD_FILE_EXIST)
            }
        } else {
            p2pDevice!!.downloadEvent(0, item.utcTime, item.eventType, item.photoNumber)
        }
    }

    override fun isEventEnd(): Boolean {
        // Returns true only when the last reply's eventEndStatus equals 1.
        return eventList!!.eventEndStatus == 1
    }

    override fun isFileOnStorage(position: Int): Boolean {
        val item = getItem(position)
        return checkFileOnStorage(item.utcTime, item.eventType, item.photoNumber)
    }

    override fun getFilePath(position: Int): String {
        val item = getItem(position)
        return p2pDevice!!.getDownloadSDFilePath(item.utcTime, item.eventType, item.photoNumber)
    }

    override fun onClick(v: View) {
        if (mOnItemEventListener != null) {
            // The row's tag is the ViewHolder set in getView, so this cast holds only for views
            // registered there.
            val holder = v.tag as ViewHolder
            mOnItemEventListener!!.onItemClick(v, holder.position)
        }
    }

    override fun onCommandRecieved(p2pId: Long, cmdCode: Int, resp1: Any?, resp2: Any?) {
        Log.v("hsc", "eventlist onCommandRecieved")

        // The command code becomes msg.what and resp1 becomes msg.obj; resp2 is dropped. Sending
        // the message moves the handling onto the looper of the thread that created the adapter.
        val msg = handler.obtainMessage()
        msg.what = cmdCode
        msg.obj = resp1
        handler.sendMessage(msg)
    }

    override fun onStatusUpdated(p2pId: Long, status: Int, resp1: Any?, resp2: Any?) {
    }

    // Command responses from the device are handled on the main thread
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message?): Boolean {

            // Unknown command codes return false, so the message is reported as not handled.
            when (msg?.what) {
                // event list response
                P2PDev.COMMAND_RESP_FETCH_EVENT_LIST -> {
                    Log.v("hsc", "event list resp")

                    eventList = msg.obj as EventList
                    // The visible rows become the reply's items. Selection flags come from those
                    // EventInfo objects, not from earlier rows.
                    list = eventList!!.eventItemList as List<EventInfo>
                    notifyDataSetChanged()
                    if (mOnItemEventListener != null) {
                        mOnItemEventListener!!.onEventListFetched()
                    }
                }

                // download status update
                P2PDev.COMMAND_RESP_DOWNLOAD_EVENT -> {
                    if (mOnItemEventListener != null) {
                        val result = msg.obj as Int
                        // Only a timeout result is reported here. Other results for this command
                        // produce no callback.
                        if (result == P2PDev.COMMAND_RESP_FAIL_TIMEOUT) {
                            mOnItemEventListener!!.onDownloadStatusUpdate(DOWNLOAD_TIMEOUT)
                        }
                    }

                }

                // download progress update
                P2PDev.COMMAND_RESP_DOWNLOAD_UPDATE_STATE -> {
                    if (mOnItemEventListener != null) {
                        val progress = msg.obj as Int
                        mOnItemEventListener!!.onDownloadProgressUpdate(progress)
                    }
                }

                // download finished
                P2PDev.COMMAND_RESP_DOWNLOAD_UPDATE_END -> {
                    val result = msg.obj as Int
                    // Only an integrity failure and success are passed to the listener. Any other
                    // result code is consumed silently.
                    when (result) {
                        P2PDev.COMMAND_RESP_FAIL_INTEGRITY_FAILURE -> {
                            if (mOnItemEventListener != null) {
                                mOnItemEventListener!!.onDownloadStatusUpdate(DOWNLOAD_INTEGRITY_FAILURE)
                            }
                        }

                        P2PDev.COMMAND_RESP_SUCCESSFUL -> {
                            if (mOnItemEventListener != null) {
                                mOnItemEventListener!!.onDownloadStatusUpdate(DOWNLOAD_SUCCESSFUL)
                            }
                        }
                    }
                }

                else -> return false
            }

            // Every command code matched above counts as handled.
            return true
        }

    })

}
