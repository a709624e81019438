package com.lorsatec.omguardmonitor.gcm.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import com.lorsatec.omguardmonitor.gcm.PlaybackActivity
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.adapter.CloudEventListAdapter
import com.lorsatec.omguardmonitor.gcm.adapter.DeviceEventListAdapter
import com.lorsatec.omguardmonitor.gcm.adapter.EventListAdapter
import com.lorsatec.omguardmonitor.gcm.adapter.LocalEventListAdapter
import com.lorsatec.omguardmonitor.gcm.eventBus.EventListEvent
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.view.Alert
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.cloud.drive.DriveObject
import com.lorsatec.sdk.cloud.web.JswOmgWebController
import com.lorsatec.sdk.cloud.web.OnGetDriveObjectListener
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.io.EventInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.FileInputStream

/**
 * Lists the events of one camera from three sources: the camera's SD card, the files already
 * saved on the phone, and the bound cloud drive. A row opens the playback screen, its button
 * downloads the event (or copies a saved file to the SD card), and delete mode removes the
 * selected events.
 */
class EventListFragment : KeyEventHandledFragment(), EventListAdapter.OnItemEventListener {

    private var p2pDevice: P2PDev? = null
    private var eventListAdapter: EventListAdapter? = null
    private var currentSource = SOURCE_DEVICE
    // Fetched once, when the cloud tab is first opened; null while signed out or unbound.
    private var driveObject: DriveObject? = null
    private var deleteModeEnabled = false

    private var listViewEvent: ListView? = null
    private var textViewNoEvent: TextView? = null
    private var progressBarLoading: ProgressBar? = null
    private var layoutDeleteBar: View? = null
    private var checkBoxSelectAll: CheckBox? = null
    private var downloadDialog: CustomDialog? = null
    private var deleteDialog: CustomDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_event_list, container, false)
        // The device must be known before the first list is built.
        setupParameters()
        setupViewComponents(view)
        switchSource(SOURCE_DEVICE)
        return view
    }

    private fun setupParameters() {
        if (p2pIndex >= 0) {
            p2pDevice = P2PDevManager.getInstance(activity).getDevice(p2pIndex)
        }
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initSourceTabs(view)
        initDeleteBar(view)
        listViewEvent = view.findViewById(R.id.listViewEvent)
        textViewNoEvent = view.findViewById(R.id.textViewNoEvent)
        progressBarLoading = view.findViewById(R.id.progressBarLoading)
    }

    private fun initTitleBar(view: View) {
        view.findViewById<ImageButton>(R.id.imgBtnLeft).run {
            setImageResource(R.drawable.btn_select_back)
            setOnClickListener { onBackPress() }
        }
        view.findViewById<TextView>(R.id.textViewHeaderTitle).setText(R.string.event_list_title)
        view.findViewById<ImageButton>(R.id.imgBtnRight2).visibility = View.GONE
        view.findViewById<View>(R.id.viewRightDivider).visibility = View.GONE
        // The right button switches delete mode on and off.
        view.findViewById<ImageButton>(R.id.imgBtnRight1).run {
            setImageResource(R.drawable.btn_select_edit)
            setOnClickListener { setDeleteMode(!deleteModeEnabled) }
        }
    }

    private fun initSourceTabs(view: View) {
        view.findViewById<RadioGroup>(R.id.radioGroupSource).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radioSourceDevice -> switchSource(SOURCE_DEVICE)
                R.id.radioSourceLocal -> switchSource(SOURCE_LOCAL)
                R.id.radioSourceCloud -> switchSource(SOURCE_CLOUD)
            }
        }
    }

    private fun initDeleteBar(view: View) {
        layoutDeleteBar = view.findViewById(R.id.layoutDeleteBar)
        checkBoxSelectAll = view.findViewById(R.id.checkBoxSelectAll)
        // A click, not a checked-change listener: onAllItemSelected sets the box from code and
        // must not select or clear the rows again.
        checkBoxSelectAll!!.setOnClickListener {
            eventListAdapter?.setSelectAllCheckbox(checkBoxSelectAll!!.isChecked)
        }
        view.findViewById<Button>(R.id.btnDelete).setOnClickListener {
            CustomDialog(activity)
                .setContentText(getString(R.string.event_delete_confirm))
                .setLeftButton(getString(R.string.btn_cancel), null)
                .setRightButton(getString(R.string.btn_ok), View.OnClickListener {
                    eventListAdapter?.deleteSelectedItem()
                })
                .setCancelable(true)
                .show()
        }
    }

    /**
     * Builds the adapter of the chosen source and fetches its list. The cloud list needs the
     * account's drive first, so it waits for that answer.
     */
    private fun switchSource(source: Int) {
        setDeleteMode(false)
        eventListAdapter?.onPause()
        eventListAdapter = null
        listViewEvent!!.adapter = null
        currentSource = source

        when (source) {
            SOURCE_DEVICE -> setAdapter(DeviceEventListAdapter(activity, p2pDevice))
            SOURCE_LOCAL -> setAdapter(LocalEventListAdapter(activity, p2pDevice!!))
            SOURCE_CLOUD -> {
                if (driveObject != null) {
                    setAdapter(CloudEventListAdapter(activity, p2pDevice, driveObject))
                } else {
                    fetchDriveObject()
                }
            }
        }
    }

    private fun setAdapter(adapter: EventListAdapter) {
        eventListAdapter = adapter
        adapter.setOnItemEventListener(this)
        listViewEvent!!.adapter = adapter
        // Before the first onResume the adapter is registered there instead.
        if (isResumed) adapter.onResume()
        fetchEventList()
    }

    private fun fetchEventList() {
        textViewNoEvent!!.visibility = View.GONE
        progressBarLoading!!.visibility = View.VISIBLE
        // The events of the last week up to now (the camera is asked hour by hour); a day is
        // added so that a camera clock slightly ahead of the phone still lists its newest events.
        eventListAdapter!!.fetchEventList(System.currentTimeMillis() - 7 * ONE_DAY_MILLIS, System.currentTimeMillis() + ONE_DAY_MILLIS)
    }

    /**
     * Only a signed-in account with a bound drive (binding type 0) has cloud events. Otherwise the
     * cloud tab shows the empty list.
     */
    private fun fetchDriveObject() {
        val controller = JswOmgWebController.getWebController(activity, getString(R.string.config_cloud_server_domain))
        if (!controller.isLogined()) {
            showFetchedList()
            return
        }
        textViewNoEvent!!.visibility = View.GONE
        progressBarLoading!!.visibility = View.VISIBLE
        controller.did = p2pDevice!!.dev_id1
        controller.getDriveObject(object : OnGetDriveObjectListener {
            override fun onResponse(drive: DriveObject?) {
                activity?.runOnUiThread {
                    // The answer is dropped when another tab was chosen meanwhile.
                    if (currentSource != SOURCE_CLOUD) return@runOnUiThread
                    if (drive != null && drive.bindingType == 0) {
                        driveObject = drive
                        setAdapter(CloudEventListAdapter(activity, p2pDevice, drive))
                    } else {
                        showFetchedList()
                    }
                }
            }
        })
    }

    private fun showFetchedList() {
        progressBarLoading!!.visibility = View.GONE
        val count = eventListAdapter?.count ?: 0
        textViewNoEvent!!.visibility = if (count == 0) View.VISIBLE else View.GONE
    }

    private fun setDeleteMode(enabled: Boolean) {
        deleteModeEnabled = enabled
        layoutDeleteBar!!.visibility = if (enabled) View.VISIBLE else View.GONE
        checkBoxSelectAll!!.isChecked = false
        if (eventListAdapter != null) {
            // Leaving delete mode clears the marks, so the next delete starts from none.
            if (!enabled) eventListAdapter!!.setSelectAllCheckbox(false)
            eventListAdapter!!.setDeleteModeEnabled(enabled)
        }
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        eventListAdapter?.onResume()
    }

    override fun onPause() {
        super.onPause()
        eventListAdapter?.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPress() {
        val event = EventListEvent()
        event.event = EventListEvent.BACK_PRESS
        EventBus.getDefault().post(event)
    }

    /**
     * Back first leaves delete mode; a second back closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onEventListEvent(event: EventListEvent) {
        when (event.event) {
            EventListEvent.BACK_PRESS -> {
                if (deleteModeEnabled) {
                    setDeleteMode(false)
                } else {
                    activity.finish()
                }
            }
        }
    }

    // ---- EventListAdapter.OnItemEventListener ----
    // The adapters call these from their handlers, drive callbacks or delete threads, so each one
    // moves to the UI thread.

    override fun onItemClick(view: View?, position: Int) {
        val adapter = eventListAdapter ?: return
        if (deleteModeEnabled) {
            // In delete mode a row tap marks the row, like its check box.
            view?.findViewById<CheckBox>(R.id.checkDelete)?.toggle()
            return
        }
        val eventInfo = adapter.getItem(position) as EventInfo
        val intent = Intent()
        intent.setClass(activity, PlaybackActivity::class.java)
        intent.putExtra("index", p2pIndex)
        intent.putExtra("playbackTime", eventInfo.utcTime)
        intent.putExtra("eventType", eventInfo.eventType)
        intent.putExtra("photoNumber", eventInfo.photoNumber)
        // A saved file plays from the phone; otherwise a cloud event streams from the drive and a
        // camera event is downloaded by the playback screen.
        if (adapter.isFileOnStorage(position)) {
            intent.putExtra("filePath", adapter.getFilePath(position))
        } else if (currentSource == SOURCE_CLOUD) {
            intent.putExtra("url", adapter.getUrl(position))
            intent.putExtra("bindingDrive", driveObject!!.bindingDrive)
        }
        startActivity(intent)
    }

    override fun onSubViewItemClick(view: View?, position: Int) {
        downloadDialog?.dismiss()
        downloadDialog = CustomDialog(activity).initProgressBar(R.string.file_downloading, 0)
            .setCancelable(false)
            .show()
        eventListAdapter?.downloadEvent(position)
    }

    override fun onDownloadProgressUpdate(progress: Int) {
        activity?.runOnUiThread {
            downloadDialog?.setProgressBarPercentage(progress)
        }
    }

    override fun onDownloadStatusUpdate(status: Int) {
        activity?.runOnUiThread {
            downloadDialog?.dismiss()
            downloadDialog = null
            val message = when (status) {
                EventListAdapter.DOWNLOAD_SUCCESSFUL -> R.string.event_download_successful
                EventListAdapter.DOWNLOAD_FILE_EXIST -> R.string.event_file_exist
                else -> R.string.event_download_fail
            }
            Alert.showToast(activity, message)
            // The row's button shows whether the file is now saved.
            eventListAdapter?.notifyDataSetChanged()
        }
    }

    override fun onCopyToExtStorageClick(position: Int, filePath: String?) {
        val source = File(filePath ?: return)
        val sdDirectory = getSdEventDirectory()
        if (sdDirectory == null) {
            Alert.showToast(activity, getString(R.string.tips_no_sdcard))
            return
        }
        if (sdDirectory.findFile(source.name) != null) {
            Alert.showToast(activity, getString(R.string.event_file_exist))
            return
        }
        val mimeType = if (source.name.endsWith(".mp4")) "video/mp4" else "image/jpeg"
        val target = sdDirectory.createFile(mimeType, source.name)
        if (target == null) {
            Alert.showToast(activity, getString(R.string.event_copy_fail))
            return
        }
        val resolver = activity.applicationContext.contentResolver
        // Videos can be large, so the bytes are copied off the UI thread.
        Thread {
            val copied = try {
                FileInputStream(source).use { input ->
                    resolver.openOutputStream(target.uri)!!.use { output -> input.copyTo(output) }
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                target.delete()
                false
            }
            activity?.runOnUiThread {
                Alert.showToast(activity, if (copied) R.string.event_copy_successful else R.string.event_copy_fail)
            }
        }.start()
    }

    /**
     * The SD card is reached through the storage grant that the live view's snapshot asks for:
     * the first persisted tree with read and write access. Events go into its "event" folder,
     * which is created when missing. Null without a grant or folder.
     */
    private fun getSdEventDirectory(): DocumentFile? {
        val resolver = activity.applicationContext.contentResolver
        val permission = resolver.persistedUriPermissions.firstOrNull {
            it.uri.toString().contains(SD_TREE_URI) && it.isReadPermission && it.isWritePermission
        } ?: return null
        val root = DocumentFile.fromTreeUri(activity.applicationContext, permission.uri) ?: return null
        return root.findFile(SD_EVENT_FOLDER) ?: root.createDirectory(SD_EVENT_FOLDER)
    }

    override fun onAllItemSelected(selectAll: Boolean) {
        activity?.runOnUiThread {
            checkBoxSelectAll?.isChecked = selectAll
        }
    }

    override fun onDeleteProgressUpdate(deletedItemsCount: Int, totalCount: Int) {
        activity?.runOnUiThread {
            if (deletedItemsCount >= totalCount) {
                deleteDialog?.dismiss()
                deleteDialog = null
                setDeleteMode(false)
                // Listed again from the source, which no longer holds the deleted events, into a new
                // adapter: the old one swaps in its own list after this call.
                switchSource(currentSource)
            } else {
                if (deleteDialog == null) {
                    deleteDialog = CustomDialog(activity).initProgressBar(R.string.event_deleting, 0)
                        .setCancelable(false)
                        .show()
                }
                deleteDialog!!.setProgressBarPercentage(deletedItemsCount * 100 / totalCount)
            }
        }
    }

    override fun onEventListFetched() {
        activity?.runOnUiThread {
            eventListAdapter?.notifyDataSetChanged()
            showFetchedList()
        }
    }

    companion object {
        const val SOURCE_DEVICE = 0
        const val SOURCE_LOCAL = 1
        const val SOURCE_CLOUD = 2

        private const val ONE_DAY_MILLIS = 24L * 60 * 60 * 1000
        private const val SD_TREE_URI = "content://com.android.externalstorage.documents/tree/"
        private const val SD_EVENT_FOLDER = "event"

        /**
         * Like the other screens, the index is kept in the companion object and must be set
         * before onCreateView reads it; -1 means no device.
         */
        var p2pIndex = -1

        fun newInstance(p2pIndex: Int): EventListFragment {
            this.p2pIndex = p2pIndex
            return EventListFragment()
        }
    }
}
