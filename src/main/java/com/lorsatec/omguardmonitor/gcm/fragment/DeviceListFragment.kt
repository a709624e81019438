/*
 * Shows the user's devices as a swipeable carousel, with a side drawer of app settings and
 * title-bar buttons for refreshing and editing. onCreateView builds the title bar, drawer and
 * carousel. onActivityCreated stores the shared P2PDevManager in the companion, and onResume later
 * reads it. newInstance saves a device id and an entry mode in companion statics. On resume,
 * checkGoToLiveViewDirectly reads that mode once and either opens live view or starts a 6-second
 * countdown. When the countdown ends, the adapter enters power-saving mode. The countdown is
 * stopped on pause and while password dialogs are open, and is restarted by refresh, by resume, or
 * by the dialogs' callback.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.lorsatec.omguardmonitor.gcm.ActivityOpenSourceLicenses
import com.lorsatec.omguardmonitor.gcm.AddDeviceActivity
import com.lorsatec.omguardmonitor.gcm.AppSettingsActivity
import com.lorsatec.omguardmonitor.gcm.EditDeviceActivity
import com.lorsatec.omguardmonitor.gcm.EventListActivity
import com.lorsatec.omguardmonitor.gcm.LiveViewActivity
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.adapter.CameraListRecyclerViewAdapter
import com.lorsatec.omguardmonitor.gcm.adapter.GraphicsContextAdapter
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.view.Alert
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.omguardmonitor.gcm.view.IndefinitePagerIndicator
import com.lorsatec.sdk.general.CountDownTimer
import com.victor.loading.rotate.RotateLoading
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

/**
 * The constructor is internal, so callers go through newInstance, which also sets the companion's
 * did and enterLiveViewType before building the instance.
 */
class DeviceListFragment internal constructor() : KeyEventHandledFragment() {

    private var drawer: DrawerLayout? = null
    private var cameraListRecyclerViewAdapter: CameraListRecyclerViewAdapter? = null
    private var imgBtnRefresh: ImageButton? = null
    private var imgBtnEdit: ImageButton? = null
    private var loadingDialog: CustomDialog? = null
    /**
     * Request code passed to startActivityForResult in goAddDeviceActivity and matched again in
     * onActivityResult.
     */
    private val RESULT_REQ_CODE_ADD: Int = 0
    /**
     * Holds the latest power-saving countdown; startDisconnectCountdown cancels the previous one
     * before replacing it, so through these methods at most one runs at a time.
     */
    private var mDisconnectCountDownTimer: CountDownTimer? = null
    /**
     * Index of the last tapped carousel item, -1 before any tap; goLiveViewActivity sends it as
     * the "index" extra, so it must be set before that call.
     */
    var p2pPosition: Int = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_device_list, container, false)
        setupViewComponents(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Stored in the companion, so it is shared by all instances; updateUI and
        // checkGoToLiveViewDirectly dereference it with !!, relying on this running before
        // onResume.
        mP2PDevManager = P2PDevManager.getInstance(activity)
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initDrawer(view)
        initCameraList(view)
    }

    private fun initTitleBar(view: View) {
        view.findViewById<ImageButton>(R.id.imgBtnLeft).apply {
            setImageResource(R.drawable.btn_select_menu)
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    drawer?.openDrawer(GravityCompat.START)
                }
            })
        }

        view.findViewById<TextView>(R.id.textViewHeaderTitle).apply {
            setText(R.string.device_list_title)
        }

        // Kept in a field so updateUI can hide the button when the device list is empty.
        imgBtnRefresh = view.findViewById(R.id.imgBtnRight2)
        imgBtnRefresh!!.apply {
            setImageResource(R.drawable.btn_select_refresh)
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Each refresh restarts the countdown, so power-saving mode begins 6 seconds
                    // after the latest refresh unless something stops it first.
                    if (cameraListRecyclerViewAdapter != null) {
                        cameraListRecyclerViewAdapter!!.refresh()
                        startDisconnectCountdown()
                    }
                }
            })
        }

        view.findViewById<View>(R.id.viewRightDivider).apply {
            setVisibility(View.GONE)
        }

        // Kept in a field for the same visibility rule in updateUI as the refresh button.
        imgBtnEdit = view.findViewById(R.id.imgBtnRight1)
        imgBtnEdit!!.apply {
            setImageResource(R.drawable.btn_select_edit)
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    Log.v("hsc", "edit device")
                    var intent = Intent()
                    intent.setClass(activity, EditDeviceActivity::class.java)
                    startActivity(intent)
                }
            })
        }
    }

    private fun initDrawer(view: View) {
        drawer = view.findViewById(R.id.draweLayout)
        initDrawerContent(view)
    }

    private fun initDrawerContent(view: View) {
        var items = ArrayList<GraphicsContextAdapter.Item>()


        // The first argument of each item is the id that the click handler below compares against
        // the row id d, so the adapter's row ids must equal these constants.
        items.apply {
            add((GraphicsContextAdapter.Item(AppSettingsActivity.NOTIFY, R.drawable.btn_select_notification, R.string.notification)))
            add((GraphicsContextAdapter.Item(AppSettingsActivity.PRIVACY_POLICY, R.drawable.btn_select_about, R.string.privacy_policy)))
            add((GraphicsContextAdapter.Item(AppSettingsActivity.SPEED_TEST, R.mipmap.icon_speed_test, R.string.optSpeedTest)))
            add((GraphicsContextAdapter.Item(AppSettingsActivity.OPEN_SOURCE_LICENSES, R.drawable.btn_select_about, R.string.optOpenSourceLicenses)))
            add((GraphicsContextAdapter.Item(AppSettingsActivity.ABOUT, R.drawable.btn_select_about, R.string.optAbout)))
        }

        view.findViewById<ListView>(R.id.listViewMenu).apply {
            adapter = GraphicsContextAdapter(activity, items)
            setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(l: AdapterView<*>?, v: View?, p: Int, d: Long) {
                    if (
                        d == AppSettingsActivity.NOTIFY ||
                        d == AppSettingsActivity.PRIVACY_POLICY ||
                        d == AppSettingsActivity.SPEED_TEST ||
                        d == AppSettingsActivity.ABOUT
                    ) {
                        // The matched constant becomes the "index" extra that tells
                        // AppSettingsActivity which page to show; a value of -1 starts nothing.
                        val type = d.toInt()
                        if (type == -1)
                            return

                        Log.v("hsc", "Drawer Content")
                        val intent = Intent()
                        intent.setClass(
                            activity,
                            AppSettingsActivity::class.java
                        )
                        intent.putExtra("index", type)
                        startActivity(intent)

                    } else if (d == AppSettingsActivity.OPEN_SOURCE_LICENSES) {
                        // Licenses open in their own activity, loaded from a URL string resource,
                        // instead of going through AppSettingsActivity.
                        ActivityOpenSourceLicenses.startActivity(
                            activity,
                            getString(R.string.optOpenSourceLicenses),
                            getString(R.string.cfg_url_open_source_licenses),
                            true
                        )
                    }
                }
            })
        }
    }

    private fun initCameraList(view: View) {
        // The scrollView@ label lets the nested indicator block attach to the scroll view rather
        // than to itself.
        view.findViewById<DiscreteScrollView>(R.id.discreteScrollView).apply scrollView@{
            cameraListRecyclerViewAdapter = CameraListRecyclerViewAdapter(activity, P2PDevManager.getInstance(activity))

            cameraListRecyclerViewAdapter!!.setOnItemClickListener(onCameraListItemClick)
            adapter = cameraListRecyclerViewAdapter
            // Items away from the centre shrink to as little as 75% of full size.
            setItemTransformer(
                ScaleTransformer.Builder()
                    .setMinScale(0.75f)
                    .build()
            )


            view.findViewById<IndefinitePagerIndicator>(R.id.indicator).apply {
                setHasFooter(true)
                attachToRecyclerView(this@scrollView)
            }
        }
    }

    private val onCameraListItemClick: CameraListRecyclerViewAdapter.OnItemClickListener = object : CameraListRecyclerViewAdapter.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            p2pPosition = position
            val manager = P2PDevManager.getInstance(activity)
            Log.v("hsc", "position = " + position)

            // add device
            if (manager.getDevicesCount() == position) {
                goAddDeviceActivity()
                return
            }

            // live view
            val device = manager.getDevice(position)

            // An authorized device still using the default view password must change it first. The
            // countdown is stopped so the device is not put into power saving while the dialog is
            // open. On success the device time is synced and live view opens; on failure nothing
            // restarts the countdown until the next refresh or resume.
            if (
                device.isAuthorized &&
                (device.view_pwd == getString(R.string.def_code))
            ) {
                stopDisconnectCountdown()

                Alert.showForceChangeViewPasswordDialog(
                    activity,
                    p2pPosition,
                    object : Alert.ChangePasswordResult {
                        override fun successful() {
                            device.syncDateTime()
                            goLiveViewActivity()
                        }

                        override fun failure() {

                        }
                    }
                )
            } else {
                goLiveViewActivity()
            }
        }

        override fun onSubViewItemClick(view: View, position: Int) {
            Log.v("hsc", "position = " + position)
            Log.v("hsc", "view.id = " + view.id)

            // Stopped while the admin-password dialogs run; action is handed to them as the
            // listener that restarts the countdown.
            stopDisconnectCountdown()

            val action = object : View.OnClickListener {
                override fun onClick(view: View?) {
                    startDisconnectCountdown()
                }
            }

            when (view.id) {
                R.id.imageBtnDISetup -> {
                    Alert.verifyAdminPasswordForDiSetup(activity, position, action)
                }
                R.id.imageBtnSetting -> {
                    Alert.verifyAdminPasswordForSetting(activity, position, action)
                }
                // This branch passes no restart action, so the countdown stays stopped until
                // onResume runs again on return.
                R.id.imageBtnEventList -> {
                    Log.v("hsc", "Event List")
                    val intent = Intent()
                    intent.setClass(activity, EventListActivity::class.java)
                    intent.putExtra("index", position)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * onActivityResult takes no action for this request code; the list is refreshed by onResume
     * when this fragment comes back.
     */
    fun goAddDeviceActivity() {
        Log.v("hsc", "add new camera")
        val intent = Intent()
        intent.setClass(activity, AddDeviceActivity::class.java)
        intent.putExtra("action", "add_device")
        startActivityForResult(intent, RESULT_REQ_CODE_ADD)
    }

    /**
     * Uses p2pPosition, so it is only meaningful after onItemClick has stored a tapped index.
     */
    fun goLiveViewActivity() {
        Log.v("hsc", "live view")
        val intent = Intent()
        intent.setClass(
            activity,
            LiveViewActivity::class.java
        )
        intent.putExtra("index", p2pPosition)
        startActivity(intent)
    }

    /**
     * Shows the loading dialog at once and dismisses it on the first tick or at finish; the
     * returned timer is not started here, so the caller must call start.
     */
    private fun timer(millisInFuture: Long, countDownInterval: Long): CountDownTimer {
        showLoadingDialog(context)
        return object : CountDownTimer(millisInFuture, countDownInterval) {
            override fun onTick(l: Long) {
                dismissLoadingDialog()
            }

            override fun onFinish() {
                dismissLoadingDialog()
            }
        }
    }

    /**
     * Any earlier dialog is dismissed first so the field refers to only one; the show call is
     * posted to the UI thread.
     */
    private fun showLoadingDialog(context: Context) {
        dismissLoadingDialog()

        loadingDialog = CustomDialog(context)
        val view = activity.layoutInflater.inflate(R.layout.dialog_loading, null)
        view.findViewById<TextView>(R.id.textViewMessage).apply {
            setText(R.string.tips_waiting)
        }
        view.findViewById<RotateLoading>(R.id.rotateLoading).apply {
            start()
        }
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                loadingDialog!!
                    .setContentView(view)
                    .setCancelable(false)
                    .show()
            }
        })
    }

    /**
     * The field is cleared only if the dialog was showing; a dialog that was created but not yet
     * shown stays referenced until showLoadingDialog replaces it.
     */
    private fun dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
                loadingDialog = null
            }
        }
    }

    /**
     * Visibility is updated first, the adapter is resumed and refreshed, and then
     * checkGoToLiveViewDirectly either jumps to live view or starts the countdown.
     */
    override fun onResume() {
        super.onResume()

        updateUI()

        if (cameraListRecyclerViewAdapter != null) {
            cameraListRecyclerViewAdapter!!.onResume()
            cameraListRecyclerViewAdapter!!.refresh()
        }

        checkGoToLiveViewDirectly()
    }

    private fun updateUI() {
        // For example, with 0 devices the refresh and edit buttons are gone; with 1 or more
        // devices both are visible.
        val btnVisible = if (mP2PDevManager!!.getDevicesCount() > 0) View.VISIBLE else View.GONE
        imgBtnRefresh!!.visibility = btnVisible
        imgBtnEdit!!.visibility = btnVisible
    }

    private fun checkGoToLiveViewDirectly() {
        // Values 0 and 1 request a direct jump to live view for the device did, and any other
        // value only starts the countdown. did must be non-null whenever the value is 0 or 1.
        if (
            enterLiveViewType != 1 &&
            enterLiveViewType != 0
        ) {
            startDisconnectCountdown()
            return
        }

        Log.v("hsc", "live view")
        val intent = Intent()
        intent.setClass(
            activity,
            LiveViewActivity::class.java
        )
        intent.putExtra("index", mP2PDevManager!!.getDeviceIndex(did!!))
        intent.putExtra(
            "cancelOtherVisitorCalling",
            if (enterLiveViewType == 1) true else false
        )
        startActivity(intent)
        // Resetting to -1 makes the jump happen once, so later resumes start the countdown instead
        // of reopening live view.
        enterLiveViewType = -1
    }

    override fun onPause() {
        super.onPause()
        // Pausing stops the countdown so that no power-saving switch fires while the fragment is
        // hidden.
        stopDisconnectCountdown()
        if (cameraListRecyclerViewAdapter != null) {
            cameraListRecyclerViewAdapter!!.onPause()
        }
    }

    fun startDisconnectCountdown() {
        stopDisconnectCountdown()
        // Runs for 6000 ms with 500 ms ticks that do nothing; only onFinish acts, by putting the
        // adapter into power-saving mode.
        mDisconnectCountDownTimer = (object : CountDownTimer(6000L, 500L) {
            override fun onFinish() {
                if (cameraListRecyclerViewAdapter != null) {
                    cameraListRecyclerViewAdapter!!.enterPowerSavingMode()
                }
            }

            override fun onTick(p0: Long) {

            }
        }).start()
    }

    fun stopDisconnectCountdown() {
        if (mDisconnectCountDownTimer != null) {
            mDisconnectCountDownTimer!!.cancel()
        }
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed or absent does it finish
     * the activity.
     */
    override fun onBackPress() {
        if (drawer != null) {
            if (drawer!!.isDrawerOpen(GravityCompat.START)) {
                drawer!!.closeDrawer(GravityCompat.START)
                return
            }
        }
        activity.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v("hsc", "requestCode = " + requestCode + " resultCode = " + resultCode)
        when (requestCode) {
            RESULT_REQ_CODE_ADD -> {

            }
        }
    }

    companion object {
        /**
         * Companion statics are shared across instances, so each newInstance call overwrites the
         * values an existing instance would read on its next resume.
         */
        private var did: String? = null
        private var enterLiveViewType = -1

        fun newInstance(
            did: String?,
            enterLiveViewType: Int
        ): DeviceListFragment {
            DeviceListFragment.did = did
            DeviceListFragment.enterLiveViewType = enterLiveViewType

            return DeviceListFragment()
        }

        var mP2PDevManager: P2PDevManager? = null
    }
}
