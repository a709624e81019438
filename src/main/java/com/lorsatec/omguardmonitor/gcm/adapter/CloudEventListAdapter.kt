/*
 * Lists event photos and videos stored in a cloud drive folder for one device, and lets the user
 * download or delete them. fetchEventList saves the time window, clears the list and starts the
 * drive manager. The callbacks then run in order: OnInitSuccess, then OnGetFolderSuccess, then
 * OnGetFileSuccess, which fills the list and posts message 0x07 to the handler. If any step fails,
 * showNoEvent reports the fetch as finished. Downloads and deletions reuse driveMod, and their
 * progress goes to mOnItemEventListener. deleteModeEnabled picks which row control getView shows.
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
import com.lorsatec.sdk.cloud.drive.DriveObject
import com.lorsatec.sdk.cloud.drive.JswDriveFileEnum
import com.lorsatec.sdk.cloud.drive.JswDriveFileInfo
import com.lorsatec.sdk.cloud.drive.JswDriveFolderInfo
import com.lorsatec.sdk.cloud.drive.JswDriveManager
import com.lorsatec.sdk.cloud.drive.OnJswDriveListener
import com.lorsatec.sdk.general.DateFormat
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.io.EventInfo
import com.lorsatec.sdk.p2p.device.io.EventList

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone

/**
 * p2pDevice goes to the base class and is also kept as m_curCamera. drive supplies the binding and
 * token for the drive manager. Both are nullable but are used with !! once a fetch or download
 * starts.
 */
class CloudEventListAdapter(context: Context, p2pDevice: P2PDev?,
        drive: DriveObject?) : EventListAdapter(context, p2pDevice), View.OnClickListener, OnJswDriveListener {

    /**
     * Nothing shown here assigns this, so isEventEnd returns false while it stays null.
     */
    private var eventList: EventList? = null

    /**
     * A synchronized wrapper, because drive callbacks and the delete thread touch it as well as
     * the adapter. deleteSelectedItem replaces the whole list, so other code must read the field
     * each time rather than keep a reference to it.
     */
    private var list = Collections.synchronizedList(LinkedList<EventInfo>())

    private var deleteModeEnabled = false
    private var m_curCamera: P2PDev? = null
    private val localTimeDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
    /**
     * Set only by fetchEventList and downloadEvent. The drive callbacks and deleteSelectedItem use
     * it with !!, so one of those two must have run first.
     */
    private var driveMod: JswDriveManager? = null
    private var driveObject: DriveObject? = null

    init {
        m_curCamera = p2pDevice
        driveObject = drive
    }

    /**
     * Recycles rows through ViewHolder. A fresh row is inflated and its views are looked up once.
     * A reused row gets its holder back from the tag.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView

        val holder: ViewHolder
        if (convertView == null) {
            val inflater = context!!
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            convertView = inflater.inflate(R.layout.event_list_item, parent, false)
            holder = ViewHolder()
            holder.checkDelete = convertView
                    .findViewById(R.id.checkDelete) as CheckBox
            holder.textViewDate = convertView
                    .findViewById(R.id.textViewDate) as TextView
            holder.textViewTime = convertView
                    .findViewById(R.id.textViewTime) as TextView
            holder.btnDownload = convertView
                    .findViewById(R.id.btnDownload) as ImageButton
            convertView!!.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // getItem returns null when position is past the end, and the row's content is then left
        // unchanged.
        val currectEventInfo: EventInfo?
        if (getItem(position) == null) {
            currectEventInfo = null
        } else {
            currectEventInfo = getItem(position) as EventInfo
        }
        holder.checkDelete!!.tag = Integer.valueOf(position)
        if (currectEventInfo != null) {
            // The old listener is removed before isChecked is set. Otherwise a recycled row's
            // listener would write the new state into the previous EventInfo and fire a select-all
            // check.
            holder.checkDelete!!.setOnCheckedChangeListener(null)
            holder.checkDelete!!.isChecked = currectEventInfo.selected
            holder.checkDelete!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    currectEventInfo.selected = isChecked

                    // Tell the listener whether all items in the list are now selected.
                    checkAndNotifySelectAll()
                }
            })
            holder.textViewDate!!.text = DateFormat.getLocalDate(currectEventInfo.utcTime)
            holder.textViewTime!!.text = DateFormat.getLocalTime(currectEventInfo.utcTime)
            // The icon shows whether the file already exists at its local path.
            if (checkFileOnStorage(currectEventInfo)) {
                holder.btnDownload!!.setImageDrawable(context.getDrawable(
                        R.mipmap.icon_sd_overwrite_01))
            } else {
                holder.btnDownload!!.setImageDrawable(context.getDrawable(
                        R.drawable.btn_select_download))
            }
        }

        // The position tag is what onSubViewItemClick reads to find the clicked event.
        holder.btnDownload!!.setOnClickListener(onSubViewItemClick)
        holder.btnDownload!!.tag = Integer.valueOf(position)
        if (deleteModeEnabled) {
            holder.checkDelete!!.visibility = View.VISIBLE
            holder.btnDownload!!.visibility = View.GONE
        } else {
            holder.checkDelete!!.visibility = View.GONE
            holder.btnDownload!!.visibility = View.VISIBLE
        }
        // onClick reads this through the row's tag.
        holder.position = position
        convertView.setOnClickListener(this)
        return convertView
    }

    /**
     * Reports true when every item is selected. For example, 3 of 3 selected gives true and 2 of 3
     * gives false. An empty list also gives true, since 0 == 0.
     */
    private fun checkAndNotifySelectAll() {
        if (mOnItemEventListener != null) {
            mOnItemEventListener!!.onAllItemSelected(
                    getSelectedItemCount() == list.size)
        }
    }

    /**
     * The local path comes from p2pDevice, using the event's time, type and photo number.
     * getFilePath builds the same path.
     */
    private fun checkFileOnStorage(currectEventInfo: EventInfo): Boolean {
        val filePath = p2pDevice!!.getCloudFilePath(currectEventInfo.utcTime,
                currectEventInfo.eventType, currectEventInfo.photoNumber)
        return File(filePath).exists()
    }

    /**
     * Only the upper bound is checked, so a negative position still throws from list.get.
     */
    override fun getItem(position: Int): Any? {
        return if ((position < list.size)) list.get(position) else null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun onCommandRecieved(id: Long, commandCode: Int, data: Any?,
            obj: Any?) {
    }

    override fun onStatusUpdated(id: Long, status: Int, data: Any?,
            obj: Any?) {
    }

    /**
     * Starts the asynchronous fetch and returns at once. The window is read later in
     * OnGetFolderSuccess, and results arrive through the OnJsw callbacks.
     */
    override fun fetchEventList(startTime: Long, endTime: Long) {
        m_nFilter_startTime = startTime
        m_nFilter_stopTime = endTime

        list.clear()
        driveMod = JswDriveManager.getInstatnce(context, driveObject!!.bindingDrive)

        driveMod!!.setListener(this)
        driveMod!!.initDrive(driveObject!!.driveToken)
    }

    override fun setDeleteModeEnabled(isEnabled: Boolean) {
        deleteModeEnabled = isEnabled
        notifyDataSetChanged()
    }

    /**
     * Changes every EventInfo in place, then redraws so the checkboxes match.
     */
    override fun setSelectAllCheckbox(isChecked: Boolean) {
        var i = 0
        val listSize = list.size
        while (i < listSize) {
            val item = getItem(i) as EventInfo
            item.selected = isChecked
            i++
        }
        notifyDataSetChanged()
    }

    /**
     * Runs the drive deletions on a new thread, and progress callbacks come from that thread. For
     * example, with 5 items and 2 selected, the listener gets (0,2), (1,2) and (2,2). The list
     * then becomes the 3 unselected items.
     */
    override fun deleteSelectedItem() {
        val deleteThread = Thread(object : Runnable {
            override fun run() {
                val totalCount = getSelectedItemCount()
                var deletedCount = 0

                if (mOnItemEventListener != null) {
                    mOnItemEventListener!!.onDeleteProgressUpdate(deletedCount, totalCount)
                }

                // A new list used to store those unselected items.
                val deleteList = Collections
                        .synchronizedList(LinkedList<EventInfo>())

                // Delete the selected files from the drive, keep the unselected items.
                for (item in synchronized(list) { LinkedList(list) }) {
                    // The loop walks a copy taken under the list's lock, so changes to list while
                    // deletes are running cannot disturb it.
                    if (item.selected) {
                        driveMod!!.deleteDriveFile(item.fileId)
                        deletedCount++
                        if (mOnItemEventListener != null) {
                            mOnItemEventListener!!.onDeleteProgressUpdate(deletedCount,
                                    totalCount)
                        }
                    } else {
                        deleteList.add(item)
                    }
                }
                // The list is swapped and the view refreshed together, on the handler's thread.
                handler.post {
                    list = deleteList
                    notifyDataSetChanged()
                }
            }

        })
        deleteThread.start()
    }

    /**
     * Counts by walking positions up to the size read at the start.
     */
    override fun getSelectedItemCount(): Int {
        var count = 0
        var position: Int
        val listSize = list.size
        position = 0
        while (position < listSize) {
            val eventInfo = getItem(position) as EventInfo
            if (eventInfo.selected) {
                count++
            }
            position++
        }
        return count
    }

    /**
     * Skips the download when the file is already stored locally, and reports DOWNLOAD_FILE_EXIST
     * instead. Otherwise it names the file photo_ or video_ plus the 14-digit local time, then
     * starts the drive download into the camera's cloud folder.
     */
    override fun downloadEvent(position: Int) {
        val eventInfo = getItem(position) as EventInfo
        if (checkFileOnStorage(eventInfo)) {
            if (mOnItemEventListener != null) {
                mOnItemEventListener!!.onDownloadStatusUpdate(DOWNLOAD_FILE_EXIST)
            }
            return
        }

        driveMod = JswDriveManager.getInstatnce(context, driveObject!!.bindingDrive)

        driveMod!!.setListener(this)
        var localTime = getLocalTime(eventInfo.utcTime, null)

        val fileInfo: JswDriveFileInfo
        // eventType 1 is a picture, which matches how OnGetFileSuccess maps IMAGE to 1 and VIDEO
        // to 0.
        if (eventInfo.eventType == 1) {
            // Is Picture
            fileInfo = JswDriveFileInfo("photo_" + localTime, "", eventInfo
                    .downloadUrl, "", JswDriveFileEnum.IMAGE)
        } else {
            fileInfo = JswDriveFileInfo("video_" + localTime, "", eventInfo
                    .downloadUrl, "", JswDriveFileEnum.VIDEO)
        }

        // If creating the folder throws SecurityException, the download is dropped and no listener
        // callback is made.
        var folderPath = m_curCamera!!.cloudFolderPath
        val Path = File(folderPath)
        if (!Path.exists()) {
            try {
                Path.mkdirs()
            } catch (se: SecurityException) {
                return
            }
        }

        val fileSuffix: String
        if (eventInfo.eventType == 1) {
            // Each photo number gets its own file. For example, photo number 2 gives
            // photo_<time>-2.jpg, while a video gives video_<time>.mp4.
            fileSuffix = "-" + eventInfo.photoNumber + ".jpg"
        } else {
            fileSuffix = ".mp4"
        }

        var destFilePath = "" + folderPath + "/" + fileInfo.title + fileSuffix
        driveMod!!.startDownloadFile(destFilePath, fileInfo)
    }

    // Formats the time as yyyyMMddHHmmss in the default time zone
    private fun getLocalTime(utcTime: Long, calendarTimeZone: TimeZone?): String {
        // calendarTimeZone only affects the Calendar. calendar.time is an instant and the
        // formatter is always set to the default zone, so the text is the same whichever zone is
        // passed.
        val calendar: Calendar
        if (calendarTimeZone == null) {
            calendar = Calendar.getInstance()
        } else {
            calendar = Calendar.getInstance(calendarTimeZone)
        }
        calendar.timeInMillis = utcTime

        localTimeDateFormat.timeZone = TimeZone.getDefault()
        return localTimeDateFormat.format(calendar.time)
    }

    /**
     * Returns true only when the stored list's end status equals 1.
     */
    override fun isEventEnd(): Boolean {
        if (eventList != null) {
            return (eventList!!.eventEndStatus == 1)
        }
        return false
    }

    override fun isFileOnStorage(position: Int): Boolean {
        val eventInfo = getItem(position) as EventInfo
        return checkFileOnStorage(eventInfo)
    }

    override fun getFilePath(position: Int): String {
        val eventInfo = getItem(position) as EventInfo
        return p2pDevice!!.getCloudFilePath(eventInfo.utcTime,
                eventInfo.eventType, eventInfo.photoNumber)
    }

    /**
     * Fails with !! when the event has no download URL.
     */
    override fun getUrl(position: Int): String {
        val eventInfo = getItem(position) as EventInfo
        return eventInfo.downloadUrl!!
    }

    /**
     * The fetch window, saved by fetchEventList and passed to getDriveFiles once the folder is
     * found.
     */
    private var m_nFilter_startTime: Long = 0
    private var m_nFilter_stopTime: Long = 0

    /**
     * The drive folder is looked up by the camera's dev_id1.
     */
    override fun OnInitSuccess() {
        driveMod!!.getDriveFolder(m_curCamera!!.dev_id1)
    }

    override fun OnInitFail(errorCode: Int) {
        showNoEvent()
    }

    override fun OnGetFolderSuccess(driveFolderInfo: JswDriveFolderInfo?) {
        driveMod!!.getDriveFiles(driveFolderInfo, m_nFilter_startTime, m_nFilter_stopTime)
    }

    override fun OnGetFolderFail(errorCode: Int) {
        showNoEvent()
    }

    /**
     * Uses the same callback as a successful fetch. The listener learns there are no events from
     * the item count.
     */
    private fun showNoEvent() {
        mOnItemEventListener!!.onEventListFetched()
    }

    /**
     * Keeps only VIDEO and IMAGE files and appends them after the entries cleared by
     * fetchEventList. Images also carry photoNumber. For example, 4 files with one of another type
     * add 3 events. Success is posted only if the list ends up non-empty.
     */
    override fun OnGetFileSuccess(clist: List<JswDriveFileInfo>?) {
        for (i in clist!!.indices) {
            val fileInfo = clist[i]
            if (fileInfo.type == JswDriveFileEnum.VIDEO || fileInfo.type == JswDriveFileEnum.IMAGE) {

                val eventTime_Sec = fileInfo.dateTime
                Log.d("JswEvent", "Event Time is $eventTime_Sec")
                val eventTpye = if ((fileInfo.type == JswDriveFileEnum.VIDEO))
                    0
                else
                    1
                val eventInfo: EventInfo
                if (fileInfo.type == JswDriveFileEnum.VIDEO) {
                    eventInfo = EventInfo(
                            0,
                            eventTpye,
                            eventTime_Sec,  //event time
                            0,
                            fileInfo.downloadUrl,  //download url
                            fileInfo.thumbUrl,  //Thumbnail file url
                            fileInfo.id) //file id
                } else {
                    eventInfo = EventInfo(
                            0,
                            eventTpye,
                            eventTime_Sec,  //event time
                            0,
                            fileInfo.downloadUrl,  //download url
                            fileInfo.thumbUrl,  //Thumbnail file url
                            fileInfo.id,  //file id
                            fileInfo.photoNumber)
                }
                list.add(eventInfo)
            }

            Log.d("JswEvent", "File Info DID=" + fileInfo.title)
        }
        if (!list.isEmpty()) {
            onEventFound()
        } else {
            showNoEvent()
        }
    }

    override fun OnGetFileFail(errorCode: Int) {
        showNoEvent()
    }

    /**
     * Download callbacks are passed straight to the listener. A failure is reported as status -2.
     */
    override fun OnDownloadProgress(progress: Int) {
        mOnItemEventListener!!.onDownloadProgressUpdate(progress)
    }

    override fun OnDownloadFinish(fileName: String?) {
        mOnItemEventListener!!.onDownloadStatusUpdate(DOWNLOAD_SUCCESSFUL)
    }

    override fun OnDownloadFail(errorCode: Int) {
        mOnItemEventListener!!
                .onDownloadStatusUpdate(-2)
    }

    /**
     * Hands off to the handler so the listener call and notifyDataSetChanged run on the handler's
     * thread, whichever thread delivered the files.
     */
    private fun onEventFound() {
        val msg = handler.obtainMessage()
        msg.what = 0x07
        handler.sendMessage(msg)
    }

    // Reports the fetched event list and refreshes the view on the handler's thread
    private val handler = object : Handler() {
        // Only message 0x07 is handled, and any other what value is ignored.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0x07 -> {
                    // Event found
                    if (mOnItemEventListener != null) {
                        mOnItemEventListener!!.onEventListFetched()
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Row clicks resolve their position through the ViewHolder stored as the row's tag in getView.
     */
    override fun onClick(v: View) {
        if (mOnItemEventListener != null) {
            mOnItemEventListener!!.onItemClick(v, (v.tag as ViewHolder).position)
        }
    }

    /**
     * If the file is already stored locally, the click asks to copy it to external storage.
     * Otherwise it is passed on as a download click.
     */
    private val onSubViewItemClick = object : View.OnClickListener {
        override fun onClick(v: View) {
            val position = v.tag as Int
            if (mOnItemEventListener != null) {
                val eventInfo = getItem(position) as EventInfo
                if (checkFileOnStorage(eventInfo)) {
                    mOnItemEventListener!!.onCopyToExtStorageClick(
                        position, getFilePath(position)
                    )
                } else {
                    mOnItemEventListener!!.onSubViewItemClick(v, position)
                }
            }
        }
    }

    /**
     * Holds a row's child views so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        var checkDelete: CheckBox? = null
        var textViewDate: TextView? = null
        var textViewTime: TextView? = null
        var btnDownload: ImageButton? = null

        /**
         * The position of the item in the event list, reported when the user
         * clicks the item.
         */
        var position: Int = 0
    }
}
