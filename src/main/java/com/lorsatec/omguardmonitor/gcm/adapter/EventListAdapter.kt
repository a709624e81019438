/*
 * Base for event list adapters tied to a P2PDev. It defines the download status codes, the
 * OnItemEventListener callback set, and open hooks for fetching, downloading, copying and deleting
 * events. These hooks do nothing or return neutral values until a subclass overrides them.
 * onResume registers the adapter as a P2PListener on p2pDevice and onPause removes it, so the two
 * are meant to follow the hosting screen's lifecycle in pairs.
 */
package com.lorsatec.omguardmonitor.gcm.adapter

import android.content.Context
import android.view.View
import android.widget.BaseAdapter

import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.P2PListener

abstract class EventListAdapter : BaseAdapter, P2PListener {

    companion object {
        /**
         * Values for onDownloadStatusUpdate: negatives mark a timeout, an integrity failure or an
         * existing file, and 0 marks success.
         */
        const val DOWNLOAD_TIMEOUT = -1
        const val DOWNLOAD_INTEGRITY_FAILURE = -2
        const val DOWNLOAD_FILE_EXIST = -3
        const val DOWNLOAD_SUCCESSFUL = 0
    }

    protected var mOnItemEventListener: OnItemEventListener? = null
    /**
     * May be null, and then onResume and onPause do nothing, so no P2P callbacks arrive.
     */
    protected var p2pDevice: P2PDev?
    protected lateinit var context: Context

    interface OnItemEventListener {
        fun onItemClick(view: View?, position: Int)
        fun onSubViewItemClick(view: View?, position: Int)
        fun onCopyToExtStorageClick(position: Int, filePath: String?)
        fun onDownloadProgressUpdate(progress: Int)
        fun onDownloadStatusUpdate(status: Int)
        fun onAllItemSelected(selectAll: Boolean)
        fun onDeleteProgressUpdate(deletedItemsCount: Int, totalCount: Int)
        fun onEventListFetched()
    }

    /**
     * The default never calls onEventListFetched, so only an overriding subclass produces that
     * callback.
     */
    open fun fetchEventList(startTime: Long, endTime: Long) {}
    open fun isEventEnd(): Boolean {
        return true
    }

    /**
     * The position-based defaults here and below return "", false or 0 until overridden.
     */
    open fun getUrl(position: Int) : String {
        return ""
    }
    open fun getFilePath(position: Int) : String {
        return ""
    }

    open fun copyEventToExtStorage(position: Int) {}
    open fun isFileOnStorage(position: Int) : Boolean {
        return false
    }
    open fun downloadEvent(position: Int) {}

    open fun setDeleteModeEnabled(isEnabled: Boolean) {}
    open fun getSelectedItemCount(): Int {
        return 0
    }
    open fun setSelectAllCheckbox(isChecked: Boolean) {}
    open fun deleteSelectedItem() {}

    constructor(context: Context, p2pDevice: P2PDev?) : super() {
        this.p2pDevice = p2pDevice
        this.context = context
    }

    fun onResume() {
        // Paired with removal in onPause, and calling it twice without onPause calls
        // addP2PListener twice.
        if (p2pDevice != null) p2pDevice!!.addP2PListener(this)
    }

    fun onPause() {
        if (p2pDevice != null) p2pDevice!!.removeP2PListener(this)
    }

    fun setOnItemEventListener(listener: OnItemEventListener) {
        mOnItemEventListener = listener
    }
}
