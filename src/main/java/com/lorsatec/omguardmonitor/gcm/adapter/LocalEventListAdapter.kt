/*
 * Lists event recordings saved in local storage as rows of an event list. fetchEventList walks the
 * device's download folder on a worker thread. It turns each file name into a time and type, keeps
 * files inside the requested range and insert-sorts them into pendingList. The finished list is
 * swapped into list, and a fetch-done message is handled on the adapter's handler. getView binds
 * each row's date, time, delete checkbox and copy button, tagging them with positions that the
 * click listeners report through mOnItemEventListener. Deletion removes selected files on a worker
 * thread and swaps in the remaining rows on the handler's thread.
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
import java.io.File
import java.util.Collections
import java.util.Date
import java.util.LinkedList

class LocalEventListAdapter(context: Context, p2pDevice: P2PDev) : EventListAdapter(context, p2pDevice), View.OnClickListener
{
    // An event built from a scanned file, carrying that file's absolute path alongside the base
    // event fields.
    private inner class LocalEventInfo(channel:Int, event:Int, time:Long, status:Int, photoNumber:Int, filePath:String) : EventInfo(channel, event, time, status, photoNumber)
    {
        /**
         * Read by getFilePath for the copy button and by deleteSelectedItem to find the file to
         * remove.
         */
        var filePath = ""

        init
        {
            this.filePath = filePath
        }

    }
    // Caches a row's child views so a recycled row is not searched again; position is read back by
    // onClick through the row's tag.
    private inner class ViewHolder
    {
        var checkDelete: CheckBox?      = null
        var textViewDate: TextView?     = null
        var textViewTime: TextView?     = null
        var btnDownload: ImageButton?   = null

        var position = 0
    }

    // Shows or hides every row's delete checkbox on the next redraw.
    private var deleteModeEnabled = false
    // The rows the adapter shows. It is replaced as a whole on the handler's thread rather than
    // edited in place.
    private var list: MutableList<LocalEventInfo> = Collections.synchronizedList(LinkedList<LocalEventInfo>())
    // Filled only by a running scan; fetchEventList replaces it with an empty list before each
    // scan starts.
    private var pendingList: MutableList<LocalEventInfo> = Collections.synchronizedList(LinkedList<LocalEventInfo>())

    override fun getView(position:Int, convertView:View?, parent:ViewGroup?) : View
    {
        val holder:ViewHolder
        val rowView : View

        // Inflate the view if it is the first time, otherwise reuse the old view.
        if (convertView == null)
        {
            val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rowView = inflater.inflate(R.layout.event_list_item, parent, false)
            holder = ViewHolder()
            holder.checkDelete = rowView.findViewById(R.id.checkDelete) as CheckBox
            holder.textViewDate = rowView.findViewById(R.id.textViewDate) as TextView
            holder.textViewTime = rowView.findViewById(R.id.textViewTime) as TextView
            holder.btnDownload = rowView.findViewById(R.id.btnDownload) as ImageButton

            rowView.tag = holder
        }
        else
        {
            holder = convertView.tag as ViewHolder
            rowView = convertView
        }

        val eventInfo : LocalEventInfo = getItem(position) as LocalEventInfo

        //settle select mark used for delete event
        holder.checkDelete!!.setOnCheckedChangeListener(null)
        holder.checkDelete!!.isChecked = eventInfo.selected
        holder.checkDelete!!.setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    eventInfo.selected = true
                }
                else {
                    eventInfo.selected = false
                }

                // Runs after each toggle, so the select-all state follows single changes.
                checkAndNotifySelectAll()
            }
        })
        // Tags hold the position at bind time and are overwritten whenever the row is recycled.
        holder.checkDelete!!.tag = position

        holder.textViewDate!!.text = DateFormat.getLocalDate(eventInfo.utcTime)
        holder.textViewTime!!.text = DateFormat.getLocalTime(eventInfo.utcTime)

        holder.btnDownload!!.setImageDrawable(context!!.getDrawable(R.mipmap.icon_sd_overwrite_01))
        // The shared listener reads the position back from the button's tag set on the next line.
        holder.btnDownload!!.setOnClickListener(onSubViewItemClick)
        holder.btnDownload!!.tag = position

        if (deleteModeEnabled) {
            holder.checkDelete!!.visibility = View.VISIBLE
        } else {
            holder.checkDelete!!.visibility = View.GONE
        }

        holder.position = position

        // The row's tag is its ViewHolder, which onClick uses to find the position.
        rowView.setOnClickListener(this)
        return rowView
    }

    private fun checkAndNotifySelectAll() {
        if (mOnItemEventListener != null) {
            // True when every row is selected. An empty list also gives true, since 0 equals 0.
            mOnItemEventListener?.onAllItemSelected((getSelectedItemCount() == list.size))
        }
    }

    override fun getItem(position: Int) : Any {
        return list[position]
    }

    override fun getCount() : Int {
        return list.size
    }

    override fun getItemId(position: Int) : Long {
        return position.toLong()
    }

    override fun fetchEventList( startTime: Long, endTime: Long) {
        Thread(object: Runnable {
            override fun run() {
                // A new list is filled on the worker thread and swapped in on the handler's
                // thread, so readers never see it partly filled.
                pendingList = Collections.synchronizedList(LinkedList<LocalEventInfo>())
                val downloadSDFileFolderPath = p2pDevice!!.downloadSDFileFolderPath

                //scan files
                val downloadDir = File(downloadSDFileFolderPath)
                scanDir(downloadDir, startTime, endTime)
                // The new list is swapped in on the handler's thread, just before code 7 is handled.
                val scanned = pendingList
                handler.post { list = scanned }

                // Only the command code reaches the handler. The data argument is null here, and
                // onCommandRecieved does not forward obj.
                onCommandRecieved(0, P2PDev.COMMAND_RESP_FETCH_EVENT_LIST, null, list)
            }
        }).start()
    }

    // Depth first: subfolders are scanned where they appear in listFiles order. A missing folder,
    // or a null listFiles result, adds nothing.
    fun scanDir(dir: File, startTime:Long, endTime:Long) {
        if (!dir.exists())
        {
            return
        }

        val files = dir.listFiles()
        if (files != null) {
            for (i in files.indices) {
                if (files[i].isDirectory) {
                    scanDir(files[i], startTime, endTime)
                } else {
                    Log.v("hsc", files[i].absolutePath + "\n")
                    processFile(files[i], startTime, endTime)
                }
            }
        }
    }

    private fun processFile(file: File, startTime: Long, endTime: Long) {
        Log.v("hsc", "getParent = " + file.parent)
        Log.v("hsc", "getAbsolutePath = " + file.absolutePath)

        val info = parsePath(file)

        // Both bounds are inclusive, so a file stamped exactly at startTime or endTime is kept.
        if (info.utcTime < startTime || info.utcTime > endTime) {
            return
        }

        // insert sort
        val size = pendingList.size
        var i = 0
        // The loop moves past every entry with an equal or earlier time. For example, with times
        // 10, 20, 20, 30, a new 20 stops at index 3 and is inserted there. The list stays
        // ascending, and equal times keep the order they were scanned in.
        while (i < size && pendingList[i].utcTime <= info.utcTime) {
            i++
        }

        pendingList.add(i, info)
    }

    private fun parsePath(file: File) : LocalEventInfo {
        val absolutePath = file.absolutePath
        val parent = file.parent
        // Removes the parent folder text, leaving a leading slash and the file name. The slash is
        // dropped below.
        val pathRemovedRoot = absolutePath.replace(parent, "")

        var startIndex = 0
        if(pathRemovedRoot.startsWith("/")){
            startIndex = 1
        }
        val pathRemovedRootAndSlash = pathRemovedRoot.substring(startIndex) // remove "/"
        // 0 for video files, 1 for everything else
        val eventType = if (!pathRemovedRootAndSlash.startsWith("video")) 1 else 0
        val date = nameToDate(pathRemovedRootAndSlash)
        val time = date.time
        Log.v("hsc", "time = $time")

        if (pathRemovedRootAndSlash.startsWith("video")) {
            // Video entries get photo number 0 and skip the digit parse below.
            return LocalEventInfo(0, eventType, time, 0, 0, file.absolutePath)
        }

        // photo number is the single digit right before the extension
        val numberTmp = pathRemovedRootAndSlash.substring(pathRemovedRootAndSlash.length - 4 - 1, (pathRemovedRootAndSlash.length - 4))
        // Takes the single character before the last four. For a name such as
        // photo_20200101123000_3.jpg, this is 3. A non-digit there makes parseInt throw, which
        // ends the scan thread.
        val number = Integer.parseInt(numberTmp)
        return LocalEventInfo(0, eventType, time, 0, number, file.absolutePath)

    }

    private fun nameToDate(name: String) : Date {
        var tmp = name
        tmp = tmp.replace("video_", "")
        tmp = tmp.replace("photo_", "")
        tmp = tmp.replace(".mp4", "")
        tmp = tmp.replace(".jpg", "")

        // expected format: yyyyMMddHHmmss
        val dateTimeString = tmp.substring(0, 14)

        val date = Date()
        // The day is set to 1 before the month changes. This stops a current day such as the 31st
        // from rolling into the next month when the parsed month is shorter.
        date.date = 1
        // Date setters use years since 1900 and zero-based months in the local time zone. 2020 and
        // 01 become year 120 and month 0.
        date.year = Integer.parseInt(dateTimeString.substring(0, 4)) - 1900

        date.month = Integer.parseInt(dateTimeString.substring(4, 6)) - 1
        date.date = Integer.parseInt(dateTimeString.substring(6, 8))
        date.hours = Integer.parseInt(dateTimeString.substring(8, 10))

        date.minutes = Integer.parseInt(dateTimeString.substring(10, 12))
        date.seconds = Integer.parseInt(dateTimeString.substring(12, 14))

        return date
    }

    override fun setDeleteModeEnabled(isEnabled: Boolean)
    {
        this.deleteModeEnabled = isEnabled
        notifyDataSetChanged()
    }

    override fun setSelectAllCheckbox(isChecked: Boolean)
    {
        val size = list.size
        // Only the selected flags change. The redraw sets each checkbox after its listener is
        // removed, so no per-row callback fires here.
        for (i in 0..size-1) {
            val item: LocalEventInfo = getItem(i) as LocalEventInfo
            item.selected = isChecked
        }
        notifyDataSetChanged()
    }

    override fun deleteSelectedItem() {
        Thread(object: Runnable {
            override fun run() {
                // The total is counted before any file is removed, so progress reports run from 0
                // up to this count.
                val count = getSelectedItemCount()
                var currDeletedNumber = 0
                if (mOnItemEventListener != null) {
                    // Progress callbacks run on this worker thread, not on the handler's thread.
                    mOnItemEventListener?.onDeleteProgressUpdate(currDeletedNumber, count)
                }

                val updatedList = Collections.synchronizedList(LinkedList<LocalEventInfo>())
                for (info in list) {
                    if (info.selected) {
                        val file = File(info.filePath)
                        file.delete()
                        currDeletedNumber++
                        if (mOnItemEventListener != null) {
                            mOnItemEventListener?.onDeleteProgressUpdate(currDeletedNumber, count)
                        }
                    } else {
                        updatedList.add(info)
                    }
                }

                // Posted so the swap and redraw happen on the handler's thread, where getView and
                // getCount read list.
                handler.post {
                    list = updatedList
                    notifyDataSetChanged()
                }
            }
        }).start()
    }

    override fun getSelectedItemCount() : Int
    {
        var count = 0
        val size = list.size
        for (i in 0..size-1) {
            val eventInfo: LocalEventInfo = getItem(i) as LocalEventInfo
            if (eventInfo.selected) {
                count++
            }
        }

        return count
    }

    override fun getFilePath(position: Int) : String {
        val eventInfo : LocalEventInfo = getItem(position) as LocalEventInfo
        return eventInfo.filePath
    }

    // Created when the adapter is built, so it runs on that thread's looper. Both the list swaps
    // and the fetch-done message are handled there in the order they were posted.
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when (msg.what) {
                P2PDev.COMMAND_RESP_FETCH_EVENT_LIST -> {
                    if (mOnItemEventListener != null) {
                        mOnItemEventListener?.onEventListFetched()
                    }

                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onClick(v: View) {
        if (mOnItemEventListener != null) {
            // The clicked view is a whole row, whose tag was set to its ViewHolder in getView.
            mOnItemEventListener?.onItemClick(v, (v.tag as LocalEventListAdapter.ViewHolder).position)
        }
    }

    // Moves the command onto the handler's thread. Only COMMAND_RESP_FETCH_EVENT_LIST is acted on
    // there.
    override fun onCommandRecieved(id: Long, commandCode: Int, data: Any?, obj: Any?) {
        Log.v("hsc", "eventlist onCommandRecieved")
        val message = handler.obtainMessage()
        message.what = commandCode
        message.obj = data
        handler.sendMessage(message)
    }

    override fun isFileOnStorage(position: Int) : Boolean {
        // Every row returns true; rows are built only from files that scanDir found.
        return true
    }

    override fun onStatusUpdated(id: Long, status: Int, data: Any?, obj: Any?) {
    }

    private val onSubViewItemClick = object:View.OnClickListener {
        override fun onClick(v: View) {
            if (mOnItemEventListener != null) {
                // The position comes from the download button's tag, set when the row was last
                // bound.
                val position = v.tag as Int
                mOnItemEventListener?.onCopyToExtStorageClick(position, getFilePath(position))
            }
        }
    }
}
