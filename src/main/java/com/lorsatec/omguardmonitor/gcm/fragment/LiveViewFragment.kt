/*
 * Hosts a camera's live view over a P2P connection. It binds to a device chosen by index, then
 * either wakes and reconnects it or attaches the decoded video to a hardware or software display
 * view. It offers snapshot, sound, video, record, intercom and door-unlock buttons, plus firmware
 * download and upgrade. Device callbacks arrive through P2PListener and are forwarded as Messages
 * to uiHandler, while firmware progress goes to fwHandler. A one-second TimerRefresh drives the
 * byte-rate and frame-rate readout and the signal icon. onCreateView loads the device before it
 * builds views, onStart either starts the stream or wakes the device, onResume re-registers the
 * listener that onPause removes, and onStop detaches the display and stops the streams.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.storage.StorageManager
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile

import com.lorsatec.omguardmonitor.gcm.EventListActivity
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.view.Alert
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.decoder.HwH264Decoder
import com.lorsatec.sdk.general.CountDownTimer
import com.lorsatec.sdk.general.TimerRefresh
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.P2PListener
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo
import com.lorsatec.sdk.p2p.device.ovseries.OTAManager
import com.lorsatec.sdk.p2p.device.ovseries.WakeUpModel
import com.lorsatec.sdk.ui.InterceptTouchEventRelativeLayout
import com.lorsatec.sdk.ui.OnInterceptTouchEventListener
import com.lorsatec.sdk.ui.TouchedTextureView
import com.lorsatec.sdk.ui.TouchedView
import com.victor.loading.rotate.RotateLoading

import java.io.File
import java.util.Locale

/**
 * Receives device status and command callbacks as a P2PListener and periodic ticks as a
 * TimerRefresh.IUpdate; back and volume keys reach it through the KeyEventHandledFragment
 * overrides onBackPress and onKeyDownWithoutBack.
 */
class LiveViewFragment : KeyEventHandledFragment(), P2PListener, TimerRefresh.IUpdate {

    /***********************/
    /**** Title Widget ****/
    private var layoutTitleBar: RelativeLayout? = null
    /**
     * Reuses the header's generic right-hand buttons: imgBtnRight3 becomes the DI setting button,
     * imgBtnRight2 the event list button and imgBtnRight1 the advanced setting button, all
     * assigned in initTitleBar.
     */
    private var imgBtnDiSetting: ImageButton? = null
    private var imgBtnEventList: ImageButton? = null
    private var imgBtnAdvSetting: ImageButton? = null

    /****************************/
    /**** Information widget ****/
    private var imageViewSignalStatus: ImageView? = null
    /**
     * Public so other code can reach it; updateBatteryStatus picks its image from a battery index.
     */
    var imageViewBatteryStatus: ImageView? = null
    /**
     * lateinit because initInformationBar assigns it; setDisplayViewByStatus touches it unguarded,
     * so the view must be built before any status is shown.
     */
    private lateinit var textViewRetryConnect: TextView
    private var textViewMoreInfo: TextView? = null

    /***************************/
    /**** Functions Widget ****/
    private var layoutFunctionsSet: LinearLayout? = null
    /**
     * Every button in this group is enabled or disabled together by setAllFunctionEnable, which
     * dereferences each one with !!, so all of them must exist in the layout.
     */
    private var imageBtnSnapshot: ImageButton? = null
    private var imageBtnSound: ImageButton? = null
    private var imageBtnRecord: ImageButton? = null
    private var imageBtnVideo: ImageButton? = null
    private var imageBtnDoorOpen1: ImageButton? = null
    private var imageBtnDoorOpen2: ImageButton? = null
    private var imageBtnIntercom: ImageButton? = null
    private var bgIntercom: RelativeLayout? = null
    private var tvBtnIntercom: TextView? = null
    var imageBtnDIDoorOpen: ImageButton? = null
    var textViewDIDoorOpen: TextView? = null
    /**
     * Current intercom amplification. It is always taken from p2pDevice.getIntercomAmpRange()
     * through getInterComAmp, starts at element 1 and is cycled by a long press on the intercom
     * button.
     */
    private var volumeValue: Float = 1.0f
    var optexDoorChimeInfo: OptexDoorChimeInfo? = null

    /****************************/
    /**** display texture widget ****/
    private var layoutDisplay: RelativeLayout? = null
    /**
     * Status icon and text that cover the display while the device is not connected;
     * setDisplayViewByStatus fills and shows or hides them.
     */
    private var imageViewConnectionStatus: ImageView? = null
    private var textViewConnectionStatus: TextView? = null
    /**
     * Only one of these two is visible at a time, chosen by HwH264Decoder.isUseHardwareDecoer():
     * the TextureView for hardware decoding, the TouchedView for software decoding.
     */
    private var touchViewSwDisplay: TouchedView? = null
    private var touchViewHwDisplay: TouchedTextureView? = null

    /***************************/
    /**** Status widget ****/
    var imageViewRecording: ImageView? = null

    /****************************/
    /**** P2P & Activity Handler ****/
    val uiHandler = LiveViewUiHandler(this)
    /**
     * uiHandler receives every device status and command code as Message.what with the payload in
     * obj; fwHandler receives firmware steps built by updateFwStatus. Both are given this
     * fragment.
     */
    private val fwHandler = FwHandler(this)
    var mActivity: Activity? = null

    /*********************************/
    /**** Data for initializing *****/
    var p2pDevice: P2PDev? = null
    /**
     * At most one of each dialog is referenced: the show methods dismiss the previous one before
     * building a new one.
     */
    private var loadingDialog: CustomDialog? = null
    private var progressCustomDialog: CustomDialog? = null
    /**
     * The current wake-up attempt. cancelWakeUp cancels and clears it, and startWakeUP calls that
     * before it creates another.
     */
    private var wakeUpModel: WakeUpModel? = null
    /**
     * Connection watchdog created by startWakeUP; onStop and the next startWakeUP cancel it.
     */
    private var mCountDownTimer: CountDownTimer? = null

    /**
     * Paused and replaced on every show or hide, so that a running slide animation does not keep
     * moving the bars against the new one.
     */
    private var menuBarAnimSet: AnimatorSet? = null
    private var mOTAManager: OTAManager? = null // Handler for OTA

    /**
     * Passed to setUpgradeMode by CheckFpsCountdown once the device reports connected.
     */
    var firmwareUpdating = true
    /**
     * Refreshed from P2PDevManager in setupParameters and again in each onResume.
     */
    var diUnlockIndex = -1
    /**
     * Toggled by their buttons and mirrored in each button's selected state; audioOn and videoOn
     * are also passed to startLiveViewStream, so the choice survives a stream restart.
     */
    private var intercomOn = false
    private var audioOn = true
    private var videoOn = true
    var versionFile: File? = null

    /***************************/
    /****  share variable  *****/
    var onlineNumber: Int = 0
    /**
     * Running total of frames; calculateFPS adds each window's count to it before resetting the
     * per-window counter.
     */
    var nFrameCountTotal: Int = 0
    /**
     * Read by updateFPSInformation: 0 shows the direct-connection label, and any other value shows
     * the relay label.
     */
    var connectMode: Int = 1

    /**********************************************/
    /**** Variable for menu bar auto hidden *****/
    private var mLastTime: Long = 0
    /**
     * Counts timer ticks within the current FPS window and is reset when it reaches FPS_TIME_SPAN;
     * mLastTime above throttles touch-triggered menu showing.
     */
    private var mTimerCount1Sec: Int = 0
    private var mTimerCountTotalSec: Int = 0

    /**
     * nBps holds the bytes received between the last two timer ticks, found by subtracting the
     * previous running total mLastReadByte from the current one.
     */
    private var mLastReadByte: Long = 0
    private var nBps: Long = 0

    /**
     * Frames counted in the current window. It is volatile and changed only under this fragment's
     * monitor, in addFPSCount and in the synchronized block of calculateFPS.
     */
    @Volatile private  var nFrameCount = 0
    /**
     * Length of an FPS window in timer ticks; with the 1000 ms timer set in onResume, one window
     * spans 2 seconds.
     */
    private val FPS_TIME_SPAN = 2

    /**
     * Started with a 1000 ms period in onResume and stopped in onPause, so the readout updates
     * only while the fragment is resumed.
     */
    private val timerRefresh = TimerRefresh(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_live_view, container, false)

        // Hardware decoding is requested before initDisplayView reads
        // HwH264Decoder.isUseHardwareDecoer() to decide which display view to show.
        HwH264Decoder.setHardwareDecode(true)
        setupFullscreen()
        // Must come before setupViewComponents, because initTitleBar and initFunctionsSet
        // dereference p2pDevice with !!. setupFunctionPart comes last because it sends the
        // volumeValue that initIntercom sets.
        setupParameters()
        setupViewComponents(view)
        setupFunctionPart()

        return view
    }

    /**
     * Keeps the host Activity for dialogs and for finish(); mActivity stays null if the context is
     * not an Activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            mActivity = context
        }
    }

    /**
     * The firmware check runs once per activity creation and needs mActivity, which onAttach has
     * already set by this point.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        checkOTAStatus()
    }

    /**
     * Controlled by the live_view_fullscreen bool resource; when it is false the window flags are
     * left untouched.
     */
    private fun setupFullscreen() {
        val isFullscreen = resources.getBoolean(R.bool.live_view_fullscreen)
        if (isFullscreen) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        }
    }

    /**
     * p2pIndex comes from the companion object set by newInstance. A negative index leaves
     * p2pDevice null, which the !! calls in the later setup steps do not allow.
     */
    private fun setupParameters() {
        if (p2pIndex >= 0) {
            P2PDevManager.getInstance(activity).getDevice(p2pIndex).run {
                p2pDevice = this
                p2pDevice!!.addP2PListener(this@LiveViewFragment)
                diUnlockIndex = P2PDevManager.getInstance(activity).queryDoorChimeUnlockIndex(p2pDevice!!)
            }
        }
    }

    private fun setupViewComponents(view: View?) {
        initLayoutParent(view)
        initTitleBar(view)
        initInformationBar(view)
        initDisplayView(view)
        initStatusSet(view)
        initFunctionsSet(view)
    }

    /**
     * Every touch inside the root layout passes through this intercept listener before its
     * children handle it. The listener shows the menu bar at most once per SHOW_MENU_BAR_DURATION,
     * so touches at 0, 200 and 600 ms trigger showMenuBar at 0 and 600 ms only.
     */
    private fun initLayoutParent(view: View?) {
        val layoutParent = view!!.findViewById<View>(R.id.layoutParent) as InterceptTouchEventRelativeLayout
        layoutParent.setOnInterceptTouchEventListener(object : OnInterceptTouchEventListener {
            override fun onInterceptTouchEvent(event: MotionEvent) {
                val nowTime = System.currentTimeMillis()
                if (Math.abs(nowTime - mLastTime) >= SHOW_MENU_BAR_DURATION) {
                    mLastTime = nowTime
                    showMenuBar()
                }
            }
        })
    }

    /**
     * Does nothing unless the auto_hide_menu_bar resource is true. Each call cancels the pending
     * hide and re-posts it, so the bars hide AUTO_HIDE_MENU_BAR_DURATION (3000 ms) after the
     * latest qualifying touch or resume.
     */
    private  fun showMenuBar() {
        if (resources.getBoolean(R.bool.auto_hide_menu_bar)) {
            uiHandler.removeCallbacks(hideMenuBarRunnable)
            uiHandler.postDelayed(hideMenuBarRunnable, AUTO_HIDE_MENU_BAR_DURATION)
            if (menuBarAnimSet != null) {
                menuBarAnimSet!!.pause()
            }
            menuBarAnimSet = AnimatorSet()

            // A target translation of 0 slides both bars back to their laid-out positions from
            // wherever the hide animation left them.
            val aniTitleTranslationY = ObjectAnimator.ofFloat(layoutTitleBar, View.TRANSLATION_Y, 0f)
            val aniFunctionsSetTranslationY = ObjectAnimator.ofFloat(layoutFunctionsSet, View.TRANSLATION_Y, 0f)
            menuBarAnimSet!!.playTogether(aniTitleTranslationY, aniFunctionsSetTranslationY)
            menuBarAnimSet!!.duration = SHOW_MENU_BAR_DURATION
            menuBarAnimSet!!.start()
        }
    }

    /**
     * Posted on uiHandler by showMenuBar, and removed by both showMenuBar and hideMenuBar so that
     * only one hide is ever pending.
     */
    private var hideMenuBarRunnable: Runnable = object : Runnable {
        override fun run() {
            hideMenuBar()
        }
    }

    /**
     * Slides the title bar up by its own height and the function bar down by its own height over
     * 1500 ms; with a 120 px title bar it ends at translationY = -120.
     */
    private fun hideMenuBar() {
        uiHandler.removeCallbacks(hideMenuBarRunnable)
        if (menuBarAnimSet != null) {
            menuBarAnimSet!!.pause()
        }
        menuBarAnimSet = AnimatorSet()
        val aniTitleTranslationY = ObjectAnimator.ofFloat(layoutTitleBar, View.TRANSLATION_Y, -layoutTitleBar!!.height.toFloat())
        val aniFunctionsSetTranslationY = ObjectAnimator.ofFloat(layoutFunctionsSet, View.TRANSLATION_Y, layoutFunctionsSet!!.height.toFloat())
        menuBarAnimSet!!.playTogether(aniTitleTranslationY, aniFunctionsSetTranslationY)
        menuBarAnimSet!!.duration = HIDE_MENU_BAR_DURATION
        menuBarAnimSet!!.start()
    }

    /**
     * Besides the back button, the three right buttons act only while the device is connected; the
     * DI setting and advanced setting buttons first ask Alert to verify the admin password for
     * p2pIndex.
     */
    private fun initTitleBar(view: View?) {
        layoutTitleBar = view!!.findViewById<View>(R.id.layoutTitleBar) as RelativeLayout
        val imgBtnLeft = view.findViewById<View>(R.id.imgBtnLeft) as ImageButton
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        imgBtnLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPress()
            }
        })

        val textViewHeaderTitle = view.findViewById<View>(R.id.textViewHeaderTitle) as TextView
        // p2pDevice must already be loaded here, because the camera name is formatted into the
        // live_view_title string.
        textViewHeaderTitle.text = String.format(getString(R.string.live_view_title), p2pDevice!!.getCam_name())

        val imgBtnRight3 = view.findViewById<View>(R.id.imgBtnRight3) as ImageButton
        imgBtnDiSetting = imgBtnRight3
        imgBtnDiSetting!!.visibility = View.VISIBLE
        imgBtnDiSetting!!.setImageResource(R.drawable.btn_select_di_setting)
        imgBtnDiSetting!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (p2pDevice!!.isConnected) {
                    Alert.verifyAdminPasswordForDiSetup(activity, p2pIndex)
                }
            }
        })

        val imgBtnRight2 = view.findViewById<View>(R.id.imgBtnRight2) as ImageButton
        imgBtnEventList = imgBtnRight2
        imgBtnEventList!!.setImageResource(R.drawable.btn_select_event_list)
        imgBtnEventList!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (p2pDevice!!.isConnected) {
                    val intent = Intent()
                    intent.setClass(activity, EventListActivity::class.java)
                    // EventListActivity receives the device position under the "index" extra,
                    // which is the same index this fragment was created with.
                    intent.putExtra("index", p2pIndex)
                    startActivity(intent)
                }
            }
        })

        val viewRightDivider = view.findViewById<View>(R.id.viewRightDivider)
        viewRightDivider.visibility = View.GONE

        val imgBtnRight1 = view.findViewById<View>(R.id.imgBtnRight1) as ImageButton
        imgBtnAdvSetting = imgBtnRight1
        imgBtnAdvSetting!!.setImageResource(R.drawable.btn_select_adv_setting)
        imgBtnAdvSetting!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (p2pDevice!!.isConnected) {
                    Alert.verifyAdminPasswordForSetting(activity, p2pIndex)
                }
            }
        })
    }

    /**
     * A tap on the information bar retries the connection only while the device is not authorized.
     * A long press toggles the extra text between VISIBLE and INVISIBLE, so the layout space is
     * kept when the text is hidden.
     */
    private fun initInformationBar(view: View?) {
        val layoutInformationBar = view!!.findViewById<View>(R.id.layoutInformationBar) as LinearLayout
        textViewRetryConnect = view.findViewById(R.id.textViewRetryConnect) as TextView
        textViewRetryConnect.visibility = View.GONE
        layoutInformationBar.isClickable = true
        layoutInformationBar.setLongClickable(true)
        layoutInformationBar.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                if (!checkP2PDevice()) {
                    textViewRetryConnect.visibility = View.GONE
                    runWakeUp()
                }
            }
        })
        layoutInformationBar.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (textViewMoreInfo!!.visibility == View.VISIBLE) {
                    textViewMoreInfo!!.visibility = View.INVISIBLE
                } else {
                    textViewMoreInfo!!.visibility = View.VISIBLE
                }
                return true
            }
        })
        imageViewSignalStatus = view.findViewById<View>(R.id.imageViewSignalStatus) as ImageView
        textViewMoreInfo = view.findViewById<View>(R.id.textViewMoreInfo) as TextView
        imageViewBatteryStatus = view.findViewById<View>(R.id.imageViewBatteryStatus) as ImageView
    }

    /**
     * Repeats the decoder-based choice that setDisplayViewByStatus makes, so the right view is
     * visible before any status arrives.
     */
    private fun initDisplayView(view: View?) {
        layoutDisplay = view!!.findViewById<View>(R.id.layoutDisplay) as RelativeLayout
        imageViewConnectionStatus = view.findViewById<View>(R.id.imageViewConnectionStatus) as ImageView
        textViewConnectionStatus = view.findViewById<View>(R.id.textViewConnectionStatus) as TextView

        touchViewSwDisplay = view.findViewById<View>(R.id.touchViewSwDisplay) as TouchedView
        touchViewHwDisplay = view.findViewById<View>(R.id.touchViewHwDisplay) as TouchedTextureView

        if (HwH264Decoder.isUseHardwareDecoer()) {
            setTouchViewVisibility(View.GONE, View.VISIBLE)
        } else {
            setTouchViewVisibility(View.VISIBLE, View.GONE)
        }
    }

    /**
     * Takes View visibility constants, first for the software view and then for the hardware view.
     */
    private fun setTouchViewVisibility(touchViewSW: Int, touchViewHW: Int) {
        touchViewSwDisplay!!.visibility = touchViewSW
        touchViewHwDisplay!!.visibility = touchViewHW
    }

    private fun initStatusSet(view: View?) {
        imageViewRecording = view!!.findViewById(R.id.imageViewRecording) as ImageView
    }

    /**
     * Each init helper must run before setAllFunctionEnable, which dereferences every button; if
     * the device is not connected yet, all functions start disabled.
     */
    private fun initFunctionsSet(view: View?) {
        layoutFunctionsSet = view!!.findViewById<View>(R.id.layoutFunctionsSet) as LinearLayout
        initSnapshot(view)
        initSound(view)
        initRecord(view)
        initVideo(view)
        initDoorOpen1(view)
        initDoorOpen2(view)
        initLiveViewBack(view)
        initIntercom(view)
        initDIDoorOpen(view)
        if (!p2pDevice!!.isConnected) {
            setAllFunctionEnable(false)
        }
    }

    /**
     * Returns a persisted tree URI whose string contains filePath and that grants both read and
     * write. If none matches, it shows a toast, launches the system access request for the last
     * storage volume and returns null, so the current action fails and the user must try again
     * after granting access.
     */
    private fun checkSdcardPermissions(filePath: String): Uri? {
        val contentResolver = activity.applicationContext.contentResolver
        val persistedUris = contentResolver.persistedUriPermissions
        for (permission in persistedUris) {
            val uri = permission.uri.toString()
            if (uri.contains(filePath) && permission.isReadPermission && permission.isWritePermission) {
                return permission.uri
            }
        }
        val sm = activity.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val volumes = sm.storageVolumes
        if (volumes != null && volumes.size > 0) {
            val volume = volumes[volumes.size - 1]
            // Passing null asks for access to the whole volume rather than one directory; a null
            // intent means no request is started.
            val intent = volume.createAccessIntent(null)
            if (intent != null) {
                Alert.showToast(activity, "Permission denied.")
                startActivityForResult(intent, REQUEST_CODE_GET_PERMISSION_SDCARD)
            }
        }
        return null
    }

    /**
     * Persists the granted tree URI so that checkSdcardPermissions finds it in
     * persistedUriPermissions on later snapshots; a result that is not OK is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_GET_PERMISSION_SDCARD) {
            if (resultCode == Activity.RESULT_OK) {
                val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                val contentResolver = activity.applicationContext.contentResolver
                contentResolver.takePersistableUriPermission(data!!.data!!, takeFlags)
            }
        }
    }

    /**
     * Writes the current frame into a "snapshot" folder under the granted tree, creating the
     * folder if needed. Missing permission, tree or folder each shows the no-SD-card tip.
     */
    private fun initSnapshot(view: View?) {
        imageBtnSnapshot = view!!.findViewById(R.id.imageBtnSnapshot) as ImageButton
        imageBtnSnapshot!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkP2PDevice()) {
                    val filePath = "content://com.android.externalstorage.documents/tree/"
                    val uri = checkSdcardPermissions(filePath)
                    if (uri == null) {
                        Alert.showToast(activity, getString(R.string.tips_no_sdcard))
                    } else {
                        val pDir = DocumentFile.fromTreeUri(activity.applicationContext, uri)
                        if (pDir == null) {
                            Alert.showToast(activity, getString(R.string.tips_no_sdcard))
                        } else {
                            var dir = pDir!!.findFile("snapshot")
                            if (dir == null) {
                                dir = pDir!!.createDirectory("snapshot")
                            }
                            if (dir == null) {
                                Alert.showToast(activity, getString(R.string.tips_no_sdcard))
                            } else {
                                // A nonzero result from the document-tree save falls back to
                                // saveScreenshot with a freshly grabbed frame; only when both
                                // return nonzero is the failure tip shown.
                                if (p2pDevice!!.saveScreenshotToSD(activity.applicationContext, dir, getBmpFromDisplayView()) == 0) {
                                    Alert.showToast(activity, getString(R.string.tips_screenshot_successful))
                                } else if (p2pDevice!!.saveScreenshot(getBmpFromDisplayView()) == 0) {
                                    Alert.showToast(activity, getString(R.string.tips_screenshot_successful))
                                } else {
                                    Alert.showToast(activity, getString(R.string.tips_screenshot_fail))
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Requires authorization, not just a connection; most button handlers check it before they
     * touch the device.
     */
    internal fun checkP2PDevice(): Boolean {
        if ((p2pDevice != null) && p2pDevice!!.isAuthorized) {
            return true
        }
        return false
    }

    /**
     * Reads the bitmap from whichever display view is active under the current decoder setting.
     */
    private fun getBmpFromDisplayView(): Bitmap {
        return if (HwH264Decoder.isUseHardwareDecoer()) touchViewHwDisplay!!.getBitmap() else touchViewSwDisplay!!.getLastFrame()
    }

    /**
     * Called with null from setAllFunctionEnable to refresh the selected state without another
     * view lookup; that path relies on imageBtnSound having been set by the first call.
     */
    private fun initSound(view: View?) {
        if (view != null) {
            imageBtnSound = view.findViewById(R.id.imageBtnSound) as ImageButton
        }
        // While the device is not authorized the button shows as not selected, whatever audioOn
        // holds.
        imageBtnSound!!.isSelected = if (checkP2PDevice()) audioOn else false
        imageBtnSound!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkP2PDevice()) {
                    audioOn = !audioOn
                    imageBtnSound!!.isSelected = audioOn
                    if (audioOn) {
                        p2pDevice!!.startAudio()
                    } else {
                        p2pDevice!!.stopAudio()
                    }
                }
            }
        })
    }

    /**
     * Manual recording depends on the SD-card status the device reports.
     */
    private fun initRecord(view: View?) {
        imageBtnRecord = view!!.findViewById(R.id.imageBtnRecord) as ImageButton
        imageBtnRecord!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkP2PDevice()) {
                    // SD card status reported by the device
                    when (p2pDevice!!.getSDCardStatus()) {
                        // Only status 0 starts manualRecord; 15, 2, 1, 3 and -1 show their
                        // matching tips, and any other value does nothing.
                        0 -> {
                            p2pDevice!!.manualRecord()
                        }
                        15 -> {
                            Alert.showToast(activity, getString(R.string.tips_sdcard_fault))
                        }
                        2 -> {
                            Alert.showToast(activity, getString(R.string.tips_sdcard_formating))
                        }
                        1 -> {
                            Alert.showToast(activity, getString(R.string.tips_sdcard_recording))
                        }
                        3 -> {
                            Alert.showToast(activity, getString(R.string.tips_no_sdcard))
                        }
                        -1 -> Alert.showToast(activity, getString(R.string.tips_system_busy))
                    }
                }
            }
        })
    }

    /**
     * The selected state starts from videoOn; toggling starts or stops the device video without
     * reattaching the display.
     */
    private fun initVideo(view: View?) {
        imageBtnVideo = view!!.findViewById(R.id.imageBtnVideo) as ImageButton
        imageBtnVideo!!.isSelected = videoOn
        imageBtnVideo!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkP2PDevice()) {
                    videoOn = !videoOn
                    imageBtnVideo!!.isSelected = videoOn
                    if (videoOn) {
                        p2pDevice!!.startVideo()
                    } else {
                        p2pDevice!!.stopVideo()
                    }
                }
            }
        })
    }

    /**
     * Door actions go through an admin-password dialog; the index tells that dialog which action
     * to perform.
     */
    private fun initDoorOpen1(view: View?) {
        imageBtnDoorOpen1 = view!!.findViewById(R.id.imageBtnDoorOpen1) as ImageButton
        imageBtnDoorOpen1!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkP2PDevice()) {
                    setupAndShowEnterAdminDialog(ADMIN_DIALOG_INDEX_OPEN_DOOR_LOCK_1)
                }
            }
        })
    }

    /**
     * The dialog (EnterAdminDialog) is always built on the UI thread.
     */
    internal fun setupAndShowEnterAdminDialog(index: Int) {
        activity.runOnUiThread(EnterAdminDialog(this, index))
    }

    /**
     * Same flow as lock 1, but with the second door-lock index.
     */
    private fun initDoorOpen2(view: View?) {
        imageBtnDoorOpen2 = view!!.findViewById(R.id.imageBtnDoorOpen2) as ImageButton
        imageBtnDoorOpen2!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkP2PDevice()) {
                    setupAndShowEnterAdminDialog(ADMIN_DIALOG_INDEX_OPEN_DOOR_LOCK_2)
                }
            }
        })
    }

    /**
     * Behaves exactly like the title bar's back button.
     */
    private fun initLiveViewBack(view: View?) {
        val liveViewBack = view!!.findViewById(R.id.imageBtnLiveViewBack) as ImageButton
        liveViewBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPress()
            }
        })
    }

    /**
     * volumeValue starts at element 1 of the device's amplification range. A tap toggles talking,
     * and a long press, which is handled only while talking, steps to the next amplification.
     */
    private fun initIntercom(view: View?) {
        volumeValue = getInterComAmp(1)
        bgIntercom = view!!.findViewById(R.id.bgBtnIntercom) as RelativeLayout
        tvBtnIntercom = view!!.findViewById(R.id.tvBtnIntercom) as TextView
        imageBtnIntercom = view!!.findViewById(R.id.imageBtnIntercom) as ImageButton
        imageBtnIntercom!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (checkP2PDevice()) {
                    intercomOn = !intercomOn
                    if (intercomOn) {
                        p2pDevice!!.startIntercom()
                    } else {
                        p2pDevice!!.stopIntercom(true)
                    }
                    refreshIntercomStatus()
                }
            }
        })
        imageBtnIntercom!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                if (!intercomOn) {
                    return false
                }
                // Wraps around the range: with 3 entries and the current value at index 2, the
                // next index is (2 + 1) % 3 = 0.
                val indexIntercomAmp = (getCurrentIndexIntercomAmp() + 1) % p2pDevice!!.getIntercomAmpRange().size
                volumeValue = getInterComAmp(indexIntercomAmp)
                if (p2pDevice != null) {
                    p2pDevice!!.setIntercomAmp(volumeValue)
                    refreshIntercomStatus()
                }
                // Returning true consumes the long press; when intercom is off the false above
                // lets the press fall through.
                Alert.showToast(activity, String.format(Locale.getDefault(), getText(R.string.amplification_factor).toString(), getInterComAmp(indexIntercomAmp)))
                return true
            }
        })
    }

    /**
     * While talking, the icon compares volumeValue with element 1 of the range: above it shows
     * img_talk_01, below it img_talk_03, equal img_talk_02; when idle the colours swap back and
     * img_talkstart is shown.
     */
    private fun refreshIntercomStatus() {
        if (intercomOn) {
            bgIntercom!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.commonText))
            tvBtnIntercom!!.setTextColor(ContextCompat.getColor(activity, R.color.mainColor))
            tvBtnIntercom!!.setText(resources.getText(R.string.talking))
            val defaultIntercom = getInterComAmp(1)
            if (volumeValue > defaultIntercom) {
                imageBtnIntercom!!.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.img_talk_01))
            } else if (volumeValue < defaultIntercom) {
                imageBtnIntercom!!.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.img_talk_03))
            } else {
                imageBtnIntercom!!.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.img_talk_02))
            }
        } else {
            bgIntercom!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.mainColor))
            tvBtnIntercom!!.setTextColor(ContextCompat.getColor(activity, R.color.commonText))
            tvBtnIntercom!!.setText(resources.getText(R.string.talk))
            imageBtnIntercom!!.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.img_talkstart))
        }
    }

    /**
     * Returns 2.0f when no device is bound; otherwise the index must lie inside
     * getIntercomAmpRange().
     */
    private fun getInterComAmp(indexIntercomAmp: Int): Float {
        return if (p2pDevice == null) 2.0f else p2pDevice!!.getIntercomAmpRange()[indexIntercomAmp]
    }

    /**
     * Finds the position of volumeValue by exact float comparison, which matches because
     * volumeValue is copied from this same range; if nothing matches it falls back to index 1.
     */
    private fun getCurrentIndexIntercomAmp(): Int {
        val len = p2pDevice!!.getIntercomAmpRange().size
        for (currentIndex in 0 until len) {
            if (p2pDevice!!.getIntercomAmpRange()[currentIndex] == volumeValue) {
                return currentIndex
            }
        }
        return 1
    }

    private fun initDIDoorOpen(view: View?) {
        // The nullable casts allow for a layout without these views; when present they start
        // INVISIBLE and open the admin dialog with the DI lock index.
        imageBtnDIDoorOpen = view!!.findViewById(R.id.imageBtnDIDoorOpen) as ImageButton?
        textViewDIDoorOpen = view!!.findViewById(R.id.textViewDIDoorOpen) as TextView?
        if (imageBtnDIDoorOpen != null) {
            imageBtnDIDoorOpen!!.visibility = View.INVISIBLE
            textViewDIDoorOpen!!.visibility = View.INVISIBLE
            imageBtnDIDoorOpen!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (checkP2PDevice()) {
                        setupAndShowEnterAdminDialog(ADMIN_DIALOG_INDEX_OPEN_OPTEX_DI_LOCK)
                    }
                }
            })
        }
    }

    /**
     * Sends the starting amplification chosen in initIntercom to the device.
     */
    private fun setupFunctionPart() {
        p2pDevice!!.setIntercomAmp(volumeValue)
    }

    /**
     * Destroys the current OTAManager if there is one; the field keeps its reference afterwards.
     */
    internal fun destroyOtaManager() {
        if (mOTAManager != null) {
            mOTAManager!!.destroy()
        }
    }

    /**
     * Checks for new firmware only when connected and when getFreeSDCardCapacity() reports at
     * least 10. A fresh OTAManager replaces any earlier one; if no new version is found it is
     * destroyed again.
     */
    private fun checkOTAStatus() {
        if ((p2pDevice != null) && p2pDevice!!.isConnected) {
            if (p2pDevice!!.getFreeSDCardCapacity() >= 10) {
                destroyOtaManager()
                mOTAManager = OTAManager(mActivity!!, p2pDevice!!)
                mOTAManager!!.checkServer(object : OTAManager.OnCheckListener {
                     override fun onCheckResult(status: Int, versionCode: String) {
                         Log.v(TAG, "onCheckResult = $status")
                         if (status == OTAManager.HAS_NEW_VERSION) {
                             showDownloadImageAlertDialog(versionCode)
                         } else {
                             destroyOtaManager()
                         }
                     }
                 })
            }
        }
    }

    /**
     * The check callback may arrive off the UI thread, so the dialog runnable is posted through
     * runOnUiThread.
     */
    private fun showDownloadImageAlertDialog(versionCode: String) {
        if (mActivity == null) {
            Log.e(TAG, "showDownloadImageAlertDialog, activity is null Version=$versionCode")
            return
        }
        mActivity!!.runOnUiThread(DownloadImageAlertDialog(this, versionCode))
    }

    /**
     * Cancel only closes the dialog. OK stops the current connection and runs a new wake-up, but
     * only if the device is still authorized.
     */
    private fun showReconnectDialog() {
        if (activity == null) {
            return
        }
        CustomDialog(mActivity).setContentText(activity.getString(R.string.reconnecting))
                .setLeftButton(activity.getText(R.string.btn_cancel).toString(), View.OnClickListener { })
                .setRightButton(activity.getText(R.string.btn_ok).toString(), object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (checkP2PDevice()) {
                            p2pDevice!!.stopConn(true)
                            runWakeUp()
                        }
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .show()
    }

    /**
     * Shown only while the device is not connected. It replaces any earlier loading dialog, cannot
     * be cancelled by back or outside touch, and its cancel button leaves the screen through
     * onBackPress.
     */
    internal fun showLoadingDialog(tipsMessageStrId: Int) {
        if (!p2pDevice!!.isConnected) {
            dismissLoadingDialog()
            loadingDialog = CustomDialog(activity)
            val loadingView = activity.layoutInflater.inflate(R.layout.dialog_loading, null)
            val textViewMessage = loadingView.findViewById(R.id.textViewMessage) as TextView
            textViewMessage.setText(tipsMessageStrId)
            val rotateLoading = loadingView.findViewById(R.id.rotateLoading) as RotateLoading
            rotateLoading.start()
            loadingDialog!!.setContentView(loadingView)
                    .setLeftButton(resources.getString(R.string.btn_cancel), object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            onBackPress()
                        }
                    })
                    .setCancelable(false)
                    .show()
        }
    }

    /**
     * Clears the reference only when the dialog was showing; a dialog that was already dismissed
     * stays referenced.
     */
    internal fun dismissLoadingDialog() {
        if ((loadingDialog != null) && loadingDialog!!.isShowing) {
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
    }

    /**
     * If the view password still equals the def_code resource, a password change is forced first:
     * success syncs the device time and starts the live view, failure finishes the activity.
     * Otherwise the live view starts at once.
     */
    internal fun checkDefaultPassword() {
        if (p2pDevice!!.isAuthorized && (p2pDevice!!.getView_pwd() == getString(R.string.def_code))) {
            Alert.showForceChangeViewPasswordDialog(activity, p2pIndex, object : Alert.ChangePasswordResult {
                override fun successful() {
                    p2pDevice!!.syncDateTime()
                    initLiveViewFunction(p2pDevice!!.getConnInfo())
                }
                override fun failure() {
                    if (mActivity != null) {
                        mActivity!!.finish()
                    }
                }
            })
        } else {
            initLiveViewFunction(p2pDevice!!.getConnInfo())
        }
    }

    /**
     * Hides the loading dialog, shows the connection status, sets the function buttons from
     * authorization, and attaches the display only when authorized.
     */
    private fun initLiveViewFunction(connStatus: Int) {
        dismissLoadingDialog()
        setDisplayViewByStatus(connStatus)
        val flag = checkP2PDevice()
        setAllFunctionEnable(flag)
        if (flag) {
            attachCameraAndDisplay()
        }
    }

    /**
     * Runs on every start: an authorized device goes straight to the password check and live view,
     * while any other state disables the functions and starts a wake-up or reconnect.
     */
    override fun onStart() {
        super.onStart()

        val flag = checkP2PDevice()

        if (flag) {
            checkDefaultPassword()
        } else {
            setAllFunctionEnable(flag)
            runWakeUp()
        }
    }

    /**
     * A connected device only needs its status shown; otherwise a full wake-up begins.
     */
    private fun runWakeUp() {
        if (p2pDevice!!.isConnected) {
            setDisplayViewByStatus(p2pDevice!!.getConnInfo())
        } else {
            startWakeUP()
        }
    }

    /**
     * Cancels any previous wake-up and watchdog, shows the connecting state, then runs a
     * WakeUpModel built with the device and the MAC address that P2PDevManager returns for its
     * first device id.
     */
    internal fun startWakeUP() {
        cancelWakeUp()
        if (mCountDownTimer != null) {
            mCountDownTimer!!.cancel()
        }
        setDisplayViewByStatus(P2PDev.CONN_INFO_CONNECTING)
        wakeUpModel = WakeUpModel(p2pDevice,
                P2PDevManager.getInstance(activity).getDeviceMacAddr(p2pDevice!!.getDev_id1()))
        // The watchdog ticks once a second and cancels itself once the device reports connected;
        // if it finishes while the device is not authorized, the session-closed state is shown.
        wakeUpModel!!.run()
        // 15 seconds count down
        mCountDownTimer = timer(15000, 1000)
        mCountDownTimer!!.start()
    }

    private fun cancelWakeUp() {
        if (wakeUpModel != null) {
            wakeUpModel!!.cancel()
            wakeUpModel = null
        }
    }

    /**
     * Every 500 ms it checks for a connection; once connected it sends
     * setUpgradeMode(firmwareUpdating) a single time and cancels itself. At the end it shows
     * session closed if the device is still not authorized.
     */
    inner class CheckFpsCountdown(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millis: Long) {
            if (p2pDevice!!.isConnected) {
                p2pDevice!!.setUpgradeMode(firmwareUpdating)
                this.cancel()
            }
        }

        override fun onFinish() {
            if (!checkP2PDevice()) {
                setDisplayViewByStatus(P2PDev.CONN_INFO_SESSION_CLOSED)
            }
        }
    }

    /**
     * Started from attachCameraAndDisplay with a 10 s window.
     */
    private fun startCheckFpsCountdown() {
        CheckFpsCountdown(10000, 500).start()
    }

    /**
     * Builds the wake-up watchdog used by startWakeUP; its tick and finish logic match
     * CheckFpsCountdown, but without the upgrade-mode call.
     */
    private fun timer(millisInFuture: Long, countDownInterval: Long):CountDownTimer {
        return object : CountDownTimer(millisInFuture, countDownInterval) {
                override fun onTick(millis: Long) {
                    if (p2pDevice!!.isConnected) {
                        this.cancel()
                    }
                }
                override fun onFinish() {
                    if (!checkP2PDevice()) {
                        setDisplayViewByStatus(P2PDev.CONN_INFO_SESSION_CLOSED)
                    }
                }
            }
    }

    /**
     * Shows the menu bar so its hide timer starts, keeps the screen on, re-registers the listener
     * removed in onPause, refreshes the door-unlock index and restarts the one-second readout
     * timer.
     */
    override fun onResume() {
        super.onResume()

        showMenuBar()
        updateViewByCurrectStatus()
        if (p2pDevice != null) {
            p2pDevice!!.addP2PListener(this)
            diUnlockIndex = P2PDevManager.getInstance(activity).queryDoorChimeUnlockIndex(p2pDevice!!)
        }
        timerRefresh.startTimer(1000)
    }

    /**
     * Sets only the keep-screen-on window flag; the mask limits the change to that flag.
     */
    private fun updateViewByCurrectStatus() {
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Registers the hardware view's surface listener before attaching, then requests device info
     * and door-chime info and starts stream 0 with the current video and audio choices.
     */
    private fun attachCameraAndDisplay() {
        if (HwH264Decoder.isUseHardwareDecoer()) {
            touchViewHwDisplay!!.surfaceTextureListener = TouchedTextureView.TouchedSurfaceTextureListener(touchViewHwDisplay)
            touchViewHwDisplay!!.attachCamera(p2pDevice, 0)
        } else {
            touchViewSwDisplay!!.attachCamera(p2pDevice, 0)
        }
        p2pDevice!!.fetchDeviceInfo()
        p2pDevice!!.fetchOptexDoorChimeInfo()
        p2pDevice!!.startLiveViewStream(0, videoOn, audioOn, cancelOtherVisitorCalling)
        // cancelOtherVisitorCalling lives in the companion, so only the first stream start after
        // newInstance passes true; later restarts pass false.
        cancelOtherVisitorCalling = false
        startCheckFpsCountdown()
    }

    /**
     * Unregistering here means device callbacks and timer ticks stop reaching this fragment while
     * it is paused.
     */
    override fun onPause() {
        super.onPause()
        if (p2pDevice != null) {
            p2pDevice!!.removeP2PListener(this)
        }
        timerRefresh.stopTimer()
    }

    /**
     * Streams are stopped on every stop, and onStart restarts them through the password check or
     * the wake-up path.
     */
    override fun onStop() {
        super.onStop()
        deattachCameraAndStopAllStreams()
        if (mCountDownTimer != null) {
            mCountDownTimer!!.cancel()
        }
    }

    /**
     * Closes any firmware progress dialog, stops all streams and finishes the host activity, so
     * the screen is left in one step.
     */
    override fun onBackPress() {
        dismissProgressDialog()
        deattachCameraAndStopAllStreams()
        if (mActivity != null) {
            mActivity!!.finish()
        }
    }

    /**
     * Volume keys change the music stream and show the system volume UI; other keys are ignored
     * here.
     */
    override fun onKeyDownWithoutBack(keyCode: Int, event: KeyEvent) {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            KeyEvent.KEYCODE_VOLUME_DOWN -> audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
        }
    }

    /**
     * Uses the same decoder check as attachCameraAndDisplay so that the view that was attached is
     * the one detached; the surface listener is cleared only on the hardware path.
     */
    private fun deattachCameraAndStopAllStreams() {
        if (HwH264Decoder.isUseHardwareDecoer()) {
            touchViewHwDisplay!!.deattachCamera()
            touchViewHwDisplay!!.surfaceTextureListener = null
        } else {
            touchViewSwDisplay!!.deattachCamera()
        }
        p2pDevice!!.stopIntercom(false)
        p2pDevice!!.stopLiveViewStream()
    }

    /**
     * Status updates and received commands both become uiHandler messages with the code in what
     * and the payload in obj, so status codes and command codes share one what space.
     */
    override fun onStatusUpdated(id: Long, status: Int, data: Any?, obj: Any?) {
        updateUIByP2PDevStatus(status, data)
    }

    override fun onCommandRecieved(id: Long, commandCode: Int, data: Any?, obj: Any?) {
        Log.v(TAG, "onCommandRecieved, id = $id, commandCode = $commandCode")
        updateUIByP2PDevCommandRecieved(commandCode, data)
    }

    /**
     * obtainMessage reuses pooled Message objects; the UI is not touched here but in uiHandler.
     */
    private fun updateUIByP2PDevStatus(status: Int, data: Any?) {
        val uiMessage = uiHandler.obtainMessage()
        uiMessage.what = status
        uiMessage.obj = data
        uiHandler.sendMessage(uiMessage)
    }

    private fun updateUIByP2PDevCommandRecieved(commandCode: Int, data: Any?) {
        val uiMessage = uiHandler.obtainMessage()
        uiMessage.what = commandCode
        uiMessage.obj = data
        uiHandler.sendMessage(uiMessage)
    }

    /**
     * Packs a firmware step into a Message: what is an FW_* step, arg1 carries either a progress
     * value or a string resource id, and arg2 carries a follow-up FW_* step.
     */
    internal fun updateFwStatus(status: Int, tipsMessage: Int, cmd: Int) {
        val uiMessage = fwHandler.obtainMessage()
        uiMessage.what = status
        uiMessage.arg1 = tipsMessage
        uiMessage.arg2 = cmd
        fwHandler.sendMessage(uiMessage)
    }

    /**
     * Maps battery index 2 to img_power_03, 1 to img_power_04 and 3 to img_power_01; any other
     * index leaves the current image.
     */
    internal fun updateBatteryStatus(batteryIndex: Int) {
        when (batteryIndex) {
            2 ->
                imageViewBatteryStatus!!.setImageResource(R.mipmap.img_power_03)
            1 ->
                imageViewBatteryStatus!!.setImageResource(R.mipmap.img_power_04)
            3 ->
                imageViewBatteryStatus!!.setImageResource(R.mipmap.img_power_01)
        }
    }

    /**
     * Has an effect only after a download or upgrade progress dialog has been created.
     */
    internal fun setProgressBarPercentage(value: Int) {
        if (progressCustomDialog != null) {
            progressCustomDialog!!.setProgressBarPercentage(value)
        }
    }

    /**
     * Dismisses the dialog but keeps the reference, so later calls dismiss it again.
     */
    internal fun dismissProgressDialog() {
        if (progressCustomDialog != null) {
            progressCustomDialog!!.dismiss()
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, stops the live stream and intercom, and
     * clears intercomOn before the download begins.
     */
    internal fun showDownloadImageProgressDialog() {
        dismissProgressDialog()
        progressCustomDialog = CustomDialog(mActivity).initProgressBar(R.string.tips_downloading_updates, 0)
                .setCancelable(false)
                .show()

        if (p2pDevice != null) {
            p2pDevice!!.stopLiveViewStream()
            p2pDevice!!.stopIntercom(false)
            intercomOn = false
        }
        // Download progress is relayed as FW_DOWNLOAD_STATUS with the percentage in arg1; success
        // queues FW_UPLOAD and failure queues FW_MSG with the download-failure text.
        mOTAManager!!.startDownload(object : OTAManager.OnOTAListener {
            override fun onUploadProgressUpdate(progress: Int, success: Boolean) {}

            override fun onDownloadProgressUpdate(progress: Int) {
                updateFwStatus(FW_DOWNLOAD_STATUS, progress, 0)
            }

            override fun onResult(status: Int) {
                dismissProgressDialog()
                if (status == OTAManager.RESULT_DOWNLOAD_SUCCESSFUL) {
                    Log.v(TAG, "Download OK!!")
                    updateFwStatus(FW_UPLOAD, 0, 0)
                } else {
                    updateFwStatus(FW_MSG, R.string.tips_download_updates_fail, 0)
                }
            }
        })
    }

    /**
     * Relies on mOTAManager created by checkOTAStatus; the upgrade reports through the same
     * progress dialog pattern as the download.
     */
    internal fun showUpdateImageAlertDialog() {
        dismissProgressDialog()
        progressCustomDialog = CustomDialog(mActivity).initProgressBar(R.string.firmware_updating, 0)
                .setCancelable(false)
                .show()
        mOTAManager!!.startUpgrade(object : OTAManager.OnOTAListener {
            override fun onDownloadProgressUpdate(progress: Int) {}

            // Each upload progress report is sent as FW_UPDATE_STATUS; arg2 is FW_FINISH when the
            // report says success and FW_UPLOAD otherwise.
            override fun onUploadProgressUpdate(progress: Int, success: Boolean) {
                val param: Int
                if (success) {
                    param = FW_FINISH
                } else {
                    param = FW_UPLOAD
                }
                updateFwStatus(FW_UPDATE_STATUS, progress, param)
            }

            override fun onResult(status: Int) {
                dismissProgressDialog()
                // A successful upload sends FW_FINISH; the other handled results, including -4,
                // send FW_MSG with their matching failure text, and any other result sends
                // nothing.
                when (status) {
                    OTAManager.RESULT_UPLOAD_SUCCESSFUL -> {
                        Log.v(TAG, "Upgrade OK!!")
                        updateFwStatus(FW_FINISH, 0, 0)
                    }

                    OTAManager.FAIL_FIRMWARE_UPDATE -> updateFwStatus(FW_MSG, R.string.tips_firmware_update_fail, 0)

                    -4 -> updateFwStatus(FW_MSG, R.string.tips_check_for_updtaes_fail, 0)

                    OTAManager.FAIL_NO_INITIALIZE -> updateFwStatus(FW_MSG, R.string.tips_download_updtaes_fail, 0)

                }
            }
        })
    }

    /**
     * Statuses numerically at or above CONN_INFO_CONNECTED count as connected: the overlay is
     * hidden and the decoder's display view shown. Any lower status shows the overlay with a
     * per-status icon, text and colour.
     */
    internal fun setDisplayViewByStatus(status: Int) {
        Log.d("live", "setDisplayViewByStatus=$status")
        if (status >= P2PDev.CONN_INFO_CONNECTED) {
            layoutDisplay!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
            imageViewConnectionStatus!!.visibility = View.GONE
            textViewConnectionStatus!!.visibility = View.GONE
            textViewRetryConnect.visibility = View.GONE
            if (HwH264Decoder.isUseHardwareDecoer()) {
                setTouchViewVisibility(View.GONE, View.VISIBLE)
            } else {
                setTouchViewVisibility(View.VISIBLE, View.GONE)
            }
        } else {
            layoutDisplay!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.deviceListStatusBackgrondConnected))

            // These stay null for a status not listed below, in which case the icon, text and
            // colour keep whatever they showed before.
            var iconImageResource: Int? = null
            var statusText: Int? = null
            var statusTextColor: Int? = null
            when (status) {
                P2PDev.CONN_INFO_CONNECTING -> {
                    iconImageResource = R.mipmap.img_connecting_01
                    statusText = R.string.connecting
                    statusTextColor = R.color.deviceListStatusTextConnecting
                }
                // Session closed and wrong device id share one appearance and are the only cases
                // that offer the tap-to-retry hint.
                P2PDev.CONN_INFO_SESSION_CLOSED, P2PDev.CONN_INFO_CONNECT_WRONG_DID -> {
                    iconImageResource = R.mipmap.img_wrong_device_password_01
                    statusText = R.string.disconnected
                    statusTextColor = R.color.deviceListStatusTextConnecting
                    textViewRetryConnect.visibility = View.VISIBLE
                }
                P2PDev.COMMAND_RESP_LIVE_VIEW_CONNECTION_FULL -> {
                    iconImageResource = R.mipmap.img_disconnected_01
                    statusText = R.string.full_connection
                    statusTextColor = R.color.liveViewFullConnectionText
                }
                P2PDev.CONN_INFO_CONNECT_WRONG_PWD -> {
                    iconImageResource = R.mipmap.img_wrong_device_password_01
                    statusText = R.string.wrong_device_password
                    statusTextColor = R.color.deviceListStatusTextConnecting
                }
            }

            if (iconImageResource != null) {
                imageViewConnectionStatus!!.setImageResource(iconImageResource)
                if (status == P2PDev.CONN_INFO_CONNECTING) {
                    textViewRetryConnect.visibility = View.GONE
                    // Spins the connecting icon around its own centre from 0 to 350 degrees every
                    // 700 ms, at constant speed and forever, until another status clears the
                    // animation.
                    val rotate = RotateAnimation(0f, 350f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
                    //Setup anim with desired properties
                    rotate.interpolator = LinearInterpolator()
                    rotate.repeatCount = Animation.INFINITE //Repeat animation indefinitely
                    rotate.duration = 700
                    imageViewConnectionStatus!!.startAnimation(rotate)
                } else {
                    imageViewConnectionStatus!!.setAnimation(null)
                }
            }
            if (statusText != null) {
                textViewConnectionStatus!!.setText(statusText)
            }
            if (statusTextColor != null) {
                textViewConnectionStatus!!.setTextColor(ContextCompat.getColor(activity, statusTextColor))
            }
            // The display views are made INVISIBLE rather than GONE, so they keep their layout
            // size behind the overlay.
            if (statusText != null) {
                imageViewConnectionStatus!!.visibility = View.VISIBLE
                textViewConnectionStatus!!.visibility = View.VISIBLE

                setTouchViewVisibility(View.INVISIBLE, View.INVISIBLE)
            }
        }
    }

    /**
     * Enabling also refreshes the sound button's selected state through initSound(null); disabling
     * also sets the weakest signal icon. Both branches then apply the flag to every function and
     * title button.
     */
    internal fun setAllFunctionEnable(flag: Boolean) {
        if (flag) {
            initSound(null)
        } else {
            imageViewSignalStatus!!.setImageResource(R.mipmap.img_wifi_04)
        }
        imageBtnSnapshot!!.isEnabled = flag
        imageBtnSound!!.isEnabled = flag
        imageBtnRecord!!.isEnabled = flag
        imageBtnVideo!!.isEnabled = flag
        imageBtnDoorOpen1!!.isEnabled = flag
        imageBtnDoorOpen2!!.isEnabled = flag
        imageBtnIntercom!!.isEnabled = flag
        imgBtnDiSetting!!.isEnabled = flag
        imgBtnEventList!!.isEnabled = flag
        imgBtnAdvSetting!!.isEnabled = flag
        imageBtnDIDoorOpen!!.isEnabled = flag
        textViewDIDoorOpen!!.isEnabled = flag
        bgIntercom!!.isEnabled = flag
    }

    /**
     * Hides the recording indicator with GONE.
     */
    internal fun hideStatusSet() {
        imageViewRecording!!.visibility = View.GONE
    }

    /**
     * Locks on this fragment, the same monitor as the synchronized block in calculateFPS, so no
     * frame added during a reset is lost.
     */
    @Synchronized
    fun addFPSCount() {
        nFrameCount += 1
    }

    // called per timer duration
    override fun onTimerUpdate() {
        // Each tick updates the byte rate. With FPS_TIME_SPAN = 2, every second tick resets the
        // window counter and recomputes the frame rate.
        calculateBPS()
        mTimerCountTotalSec += 1
        mTimerCount1Sec += 1
        if (mTimerCount1Sec % FPS_TIME_SPAN == 0) {
            mTimerCount1Sec = 0
            calculateFPS(FPS_TIME_SPAN.toLong())
        }
    }

    /**
     * A zero or negative elapsed time returns before the frame counter is read or reset.
     */
    fun calculateFPS(nElapseTime: Long) {
        if (nElapseTime <= 0) {
            return
        }

        val num: Int
        synchronized(this) {
            nFrameCountTotal += nFrameCount
            num = nFrameCount
            nFrameCount = 0
        }
        // The rate is scaled by 100 for FormatFPS and divided by FPS_TIME_SPAN: 30 frames in the
        // window give 30 * 100 / 2 = 1500, which becomes "15.00" and then 15.0f.
        val FPS = FormatFPS((num * 100 / FPS_TIME_SPAN).toLong()).toFloat()
        updateFPSInformation(FPS)
    }

    /**
     * Get format FPS string(PS:<100) to follow android format FPS 00.00
     * @param nFPS = the number of FPS*100 (0.01~99.99)
     * @return the string of FPS
     */
    protected fun FormatFPS(nFPS: Long): String {
        // Works on the digits of nFPS: 1500 becomes "15.00", 45 becomes "0.45" and 7 becomes
        // "0.07". The result always ends with two digits after the dot.
        val sFps = StringBuffer(nFPS.toString())
        val len = sFps.length
        if (len > 2) { // 1.00 and over
            val dotIdx = len - 2
            sFps.insert(dotIdx, '.')
        } else if (len == 2) { // 0.10~0.99
            sFps.insert(0, "0.")
        } else { // 0.00~0.09
            sFps.insert(0, "0.0")
        }
        return sFps.toString()
    }

    /**
     * Fills the extra-info line with the connection type, onlineNumber, the frame rate and the
     * byte rate, then picks the signal icon from the frame rate.
     */
    private fun updateFPSInformation(fps: Float) {
        val sConnectMode = if (connectMode == 0)
            getString(R.string.direct_connection)
        else
            getString(R.string.relay_connection)
        textViewMoreInfo!!.text = String.format(Locale.getDefault(), "%s, N=%d, %2.2fFPS, %s/s", sConnectMode, onlineNumber, fps, getHumanReadableByteCount(true))
        // Above 1 and up to 5 fps gives img_wifi_01, above 5 and below 9 gives img_wifi_02, 9 or
        // more gives img_wifi_03, and 1 fps or less gives img_wifi_04.
        if (fps > 1.toDouble() && fps <= 5.toDouble()) {
            imageViewSignalStatus!!.setImageResource(R.mipmap.img_wifi_01)
        } else if (fps > 5.toDouble() && fps < 9.toDouble()) {
            imageViewSignalStatus!!.setImageResource(R.mipmap.img_wifi_02)
        } else if (fps >= 9.toDouble()) {
            imageViewSignalStatus!!.setImageResource(R.mipmap.img_wifi_03)
        } else {
            imageViewSignalStatus!!.setImageResource(R.mipmap.img_wifi_04)
        }
    }

    /**
     * Because it is called once per tick, the difference is bytes per timer interval; with no
     * device, nBps keeps its last value.
     */
    private fun calculateBPS() {
        if (p2pDevice != null) {
            val nCurByte = p2pDevice!!.getTotalReceiveAvData()
            nBps = nCurByte - mLastReadByte
            mLastReadByte = nCurByte
        }
    }

    /**
     * Clamps a negative rate to 0 and prints values below one unit as plain bytes. Otherwise the
     * exponent picks the prefix, with "i" added in binary mode.
     */
    private fun getHumanReadableByteCount(si: Boolean): String {
        var nBpsValue = nBps
        if (nBpsValue <= 0) {
            nBpsValue = 0
        }
        val unit = if (si) 1000 else 1024
        if (nBpsValue < unit) {
            return "$nBpsValue B"
        }
        // Example in SI mode: 1,500,000 bytes gives log(1.5e6)/log(1000) ≈ 2.06, truncated to 2,
        // so the prefix is "M" and the text is "1.5 MB".
        val exp = (Math.log(nBpsValue.toDouble()) / Math.log(unit.toDouble())).toInt()
        val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
        return String.format(Locale.getDefault(), "%.1f %sB", nBpsValue / Math.pow(unit.toDouble(), exp.toDouble()), pre)
    }

    /**
     * Holds the log tag, the menu animation timings, the dialog and firmware step codes, and the
     * creation arguments.
     */
    companion object {
        const val TAG = "LiveView"

        /**
         * Hide and show durations are used both as animation lengths and, for
         * SHOW_MENU_BAR_DURATION, as the touch throttle in initLayoutParent.
         */
        const val HIDE_MENU_BAR_DURATION: Long = 1500
        const val SHOW_MENU_BAR_DURATION: Long = 500
        const val AUTO_HIDE_MENU_BAR_DURATION: Long = 3000

        // Admin password alert dialog index
        const val ADMIN_DIALOG_INDEX_OPEN_DOOR_LOCK_1 = 1
        const val ADMIN_DIALOG_INDEX_OPEN_DOOR_LOCK_2 = 2
        const val ADMIN_DIALOG_INDEX_FW_UPDATE = 3
        const val ADMIN_DIALOG_INDEX_OPEN_OPTEX_DI_LOCK = 4

        // firmware update steps

        const val FW_FOUND = 0
        /**
         * Firmware step codes, sent as Message.what and arg2 through updateFwStatus to fwHandler.
         */
        const val FW_UPLOAD = 1
        const val FW_DOWNLOAD_STATUS = 2
        const val FW_UPDATE_STATUS = 3
        const val FW_FINISH = 4
        const val FW_MSG = 5

        /**
         * These live in the companion, so every instance reads whatever the most recent
         * newInstance call stored, not a per-fragment argument.
         */
        var p2pIndex = -1
        var cancelOtherVisitorCalling = false
        /**
         * Stores the index and the calling flag before building the fragment; setupParameters and
         * attachCameraAndDisplay read them later.
         */
        fun newInstance(p2pIndex: Int, cancelOtherVisitorCalling: Boolean): LiveViewFragment  {
            this.p2pIndex = p2pIndex
            this.cancelOtherVisitorCalling = cancelOtherVisitorCalling
            return LiveViewFragment()
        }
    }

    /**
     * Matches the access request started in checkSdcardPermissions with its result in
     * onActivityResult.
     */
    private val REQUEST_CODE_GET_PERMISSION_SDCARD = 1002
}
