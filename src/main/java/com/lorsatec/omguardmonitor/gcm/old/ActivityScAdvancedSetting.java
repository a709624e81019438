/*
 * Hosts one settings fragment for a single P2P camera, picked by the "index" intent extra, and
 * carries traffic between that fragment and the device. The fragment posts command events over
 * EventBus. A background subscriber turns each event into IO-control packets and often asks for
 * the device info again afterwards. Device replies arrive in onRecvIOCtrlData, move onto a
 * main-thread Handler keyed by command id, and go back to the fragment as result events.
 * lastFragmentScAdvancedSettingItemEventBusPost records which setting request is waiting, so its
 * reply can also be posted under that request's id plus one. Wi-Fi scanning, OTA firmware checks
 * and updates, and a device reboot when leaving after restart-bound changes are handled here too.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorsatec.omguardmonitor.gcm.DISetupActivity;
import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLNetworkExtendInfo;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLOvDoorBellSetting;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLOvRelayTrigger;
import com.lorsatec.sdk.p2p.device.ovseries.OTAManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements IRecvIOCtrlListener so the camera hands its replies to onRecvIOCtrlData. The listener
 * is registered in onCreate and onResume and is removed only in onDestroy.
 */
public class ActivityScAdvancedSetting extends Activity implements IRecvIOCtrlListener {
    private static final int FRAGMENT_SC_ADVANCED_SETTING_LEGACY = 1;
    private static final int FRAGMENT_SC_ADVANCED_SETTING_LANDSCAPE = 2;

    /**
     * Stays -1 when the intent has no "index" extra, and m_curCamera then stays null. The value is
     * also passed to the fragment and to DISetupActivity.
     */
    private int m_curIndex = -1;
    private P2PDev m_curCamera = null;

    /**
     * Set by every change that takes effect only after a restart: environment mode, power saving,
     * framerate, resolution, brightness, record cycle and Wi-Fi. When it is set, handleBack
     * reboots the device before finishing.
     */
    private boolean resetRequire = false;
    /**
     * Event id of the setting request still waiting for a device reply, or -1 when none is
     * waiting. Reply handlers post this id plus one and then reset it, so each request id must be
     * followed by its result id. Example: a SET_NIGHT_MODE request is answered as SET_NIGHT_MODE +
     * 1. There is only one slot, so a second request sent before the reply arrives replaces the
     * first. It is written on the EventBus background thread and read on the main thread.
     */
    private int lastFragmentScAdvancedSettingItemEventBusPost = -1;

    /**
     * The chosen record mode is not sent right away. It is kept here, laid over each fresh
     * DeviceInfoOV so the fragment shows it, and sent only in handleBack just before the reboot.
     */
    private boolean recordModeSelected = false;
    private int recordModePosition = -1;

    /**
     * Both are set by handleScanWifi. The receiver is non-null only while a scan is waiting for
     * its results.
     */
    private WifiManager wifiManager = null;
    private WifiScanReceiver wifiScanReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews adds a new settings fragment for the camera on every create, so no saved one
        // is restored beside it: its panels' newInstance parameters would be gone in a new process.
        super.onCreate(null);

        // Picks the device from P2PDevManager. With no "index" extra the value is -1, no lookup
        // happens, and the camera stays null.
        m_curIndex = getIntent().getIntExtra("index", -1);
        if (m_curIndex >= 0) {
            m_curCamera = P2PDevManager.Companion.getInstance(this).getDevice(m_curIndex);
            m_curCamera.regRecvIOCtrlListener(this);
        }

        initViews();
    }

    /**
     * Last device info parsed from a CMD_SENIO_DEV_INFO reply, and null until the first one
     * arrives. The relay and doorbell handlers read it and their replies change it in place, so
     * those paths need a device info reply to have come in first.
     */
    private DeviceInfoOV deviceInfoOV;

    /**
     * Only sends the request. The reply returns as CMD_SENIO_DEV_INFO in the handler, which
     * replaces deviceInfoOV and completes any pending request. Nothing happens without a camera.
     */
    private void fetchSetting() {
        if (m_curCamera != null) {
            Log.v("hsc", "requestDeviceInfo");
            m_curCamera.requestDeviceInfo();
        }
    }

    /**
     * The request's return value is only logged. The data arrives later as
     * CMD_SENIO_CMD_DEV_NETWORK. No pending id is recorded, so the handler posts
     * GET_NETWORK_EXTEND_INFO_RESULT directly.
     */
    private void fetchNetworkExtendInfo() {
        if (m_curCamera != null) {
            Log.v("hsc", "requestNetworkExtendInfo=" + m_curCamera.requestNetworkExtendInfo());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fragment commands reach this activity only between resume and pause. Events posted while
        // it is paused are not delivered to it.
        EventBus.getDefault().register(this);

        // Registers again after a resume, matching the registration made in onCreate.
        if (m_curCamera != null)
            m_curCamera.regRecvIOCtrlListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Device replies are still taken while paused, so a request's answer is not lost.
        if (m_curCamera != null)
            m_curCamera.unregRecvIOCtrlListener(this);
        // Cancels a pending scan timeout, which would otherwise run after destroy and touch the
        // receiver.
        handler.removeCallbacks(runnableWifiScanResult);
        // The receiver is still registered if a scan was under way when the activity closed.
        if (wifiScanReceiver != null) {
            unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = null;
        }
        // Releases any OTA manager kept from a firmware check, download or upgrade.
        destroyOtaManager();

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every exit goes through here, including handleBack, so the admin unlock is sent
        // whichever way the screen closes.
        unlockAdim();

        super.finish();
    }

    /**
     * The fragment gets the camera and index through setCamera, not through arguments, which is
     * why onCreate passes null to super.
     */
    private void initViews() {
        setContentView(R.layout.fragment_base);

        FragmentManager fragmentManager = getFragmentManager();
        android.app.FragmentTransaction ft = fragmentManager.beginTransaction();

        FragmentScAdvancedSettingLandscape fragmentScAdvancedSettingLandscape = FragmentScAdvancedSettingLandscape.newInstance();
        fragmentScAdvancedSettingLandscape.setCamera(m_curCamera, m_curIndex);
        ft.add(R.id.fragmentMain, fragmentScAdvancedSettingLandscape).commit();
    }

    File versionFile;

    /**
     * Runs the unlock on a new thread so finish returns without waiting for the device call. With
     * no camera the thread does nothing.
     */
    private void unlockAdim() {
        final Thread unlockTh = new Thread(new Runnable() {
            @Override
            public void run() {
                if (m_curCamera != null)
                    m_curCamera.snedAuthenticateAdminPasswordUnlock();
            }
        });
        unlockTh.start();
    }

    /**
     * Runs on the EventBus background thread, so the Thread.sleep calls in handleBack and
     * handleSetWifi block that thread, not the UI. This activity also posts the same event type
     * for its results, so while it is registered each result it posts is also delivered here. Only
     * ids that match a case have any effect. Cases that record the pending id wait for a device
     * info reply; the rest post their own results.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFragmentScAdvancedSettingItemEventBackground(FragmentScAdvancedSettingCommandEvent event) {
        Log.v("hsc", "ActivityScAdvancedSetting event.getEvent() = " + event.getEvent());
        switch (event.getEvent()) {
            case FragmentScAdvancedSettingCommandEvent.BACK:
                handleBack();
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_ADMIN_PASSWORD:
                handleChangeAdminPassord(event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_DEVICE_SECURITY_CODE:
                handleChangeDeviceSecurityCode(event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.GET_DEVICE_INFOMATION:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                fetchSetting();
                break;

            // A literal 7 is handled as the time sync. It records 7 as pending, so the refreshed
            // device info is posted as event 8.
            case 7:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleTimeSetup();
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_WIFI:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleSetWifi(event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_NOTIFY_ENABLE:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                // The object must be a Boolean here; a null object would fail on unboxing. The
                // cases below that cast to Integer have the same requirement.
                handleNotifyEnable((Boolean) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_MOTION_DETECTION:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleMotionDetection((Boolean) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_NIGHT_MODE:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleNightMode((Boolean) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_OVERWRITE_SD_CARD:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleOverwriteSdCard((Boolean) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_RECORD_MODE:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleRecordMode((Integer) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_VIDEO_FRAMERATE:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleVideoFramerate((Integer) event.getObject());
                break;
            case FragmentScAdvancedSettingCommandEvent.SET_VIDEO_RESOLUTION:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleVideoResolution((Integer) event.getObject());
                break;
            case FragmentScAdvancedSettingCommandEvent.SET_BRIGHTNESS:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleBrightness((Integer) event.getObject());
                break;
            case FragmentScAdvancedSettingCommandEvent.SET_ENVIRONMENT_MODE:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleEnvironmentMode((Integer) event.getObject());
                break;
            case FragmentScAdvancedSettingCommandEvent.SET_POWER_SAVING_TIME:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handlePowerSavingTime((Integer) event.getObject());
                break;
            case FragmentScAdvancedSettingCommandEvent.SET_RECORD_CYCLE_TIME:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleRecordCycleTime((Integer) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_DOORBELL_RINGTONE:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                // Index 0 selects the ringtone and 1 the volume in handleDoorBell.
                handleDoorBell(0, (Integer) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_DOORBELL_VOLUME:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleDoorBell(1, (Integer) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_RELAY_TRIGGER_LOCK_1:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                // Index 0, 1 and 2 select relay 1, relay 2 and the doorbell relay in
                // handleRelayTriggetLock.
                handleRelayTriggetLock(0, (Integer) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_RELAY_TRIGGER_LOCK_2:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleRelayTriggetLock(1, (Integer) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SET_RELAY_TRIGGER_DOORBELL:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleRelayTriggetLock(2, (Integer) event.getObject());
                break;

            case FragmentScAdvancedSettingCommandEvent.SCAN_WIFI:
                handleScanWifi();
                break;

            case FragmentScAdvancedSettingCommandEvent.GET_LOCAL_FIRMWARE_UPDATE_INFO:
                handleLocalFirmwareUpdateInfo();
                break;

            case FragmentScAdvancedSettingCommandEvent.CHECK_REMOTE_FIRMWARE_UPDATE_INFO:
                handleRemoteFirmwareUpdateInfo();
                break;
            case FragmentScAdvancedSettingCommandEvent.DOWNLOAD_REMOTE_FIRMWARE:
                // true starts the download, false releases the OTA manager.
                handleRemoteFirmwareDownload((Boolean) event.getObject());
                break;
            case FragmentScAdvancedSettingCommandEvent.UPDATE_FIRMWARE:
                handleUpdateFirmware((Boolean) event.getObject());
                break;
            case FragmentScAdvancedSettingCommandEvent.SET_DEVICE_REMOTE_ACCESS:
                lastFragmentScAdvancedSettingItemEventBusPost = event.getEvent();
                handleDeviceRemoteAccess((Boolean) event.getObject());
                break;
            case FragmentScAdvancedSettingCommandEvent.GET_NETWORK_EXTEND_INFO:
                fetchNetworkExtendInfo();
                break;
        }
    }

    /**
     * Checks run in a fixed order: empty fields, then a mismatched confirmation, then the default
     * code. The first failure is posted as SET_ADMIN_PASSWORD_RESULT with its reason, and the
     * method returns. When all checks pass, the change goes to the camera, and the outcome comes
     * back later as CMD_SENIO_CMD_ADMIN_PASSWORD in the handler. All three strings must be
     * non-null, because isEmpty is called on each of them.
     */
    private void handleChangeAdminPassord(Object object) {
        String oldValue, newValue, confirmValue;
        SetSecurityCodeOrAdminPassword data = (SetSecurityCodeOrAdminPassword) object;
        oldValue = data.oldValue;
        newValue = data.newValue;
        confirmValue = data.confirmValue;

        if (oldValue.isEmpty() || newValue.isEmpty() || confirmValue.isEmpty()) {
            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_ADMIN_PASSWORD_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_ALL_COLUMNS_NEED_TO_BE_FILLED, null);
            return;
        }

        if (!newValue.equals(confirmValue)) {
            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_ADMIN_PASSWORD_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_NEW_PASSWORD_DO_NOT_MATCH, null);
            return;
        }


        // Refuses a new value equal to the app's def_code string. Example: old "1234", new and
        // confirm "abcd" pass whenever def_code is not "abcd".
        if (newValue.equals(getString(R.string.def_code)) || confirmValue.equals(getString(R.string.def_code))) {
            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_ADMIN_PASSWORD_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_SAME_DEFAULT, null);
            return;
        }

        // Uses the camera without a null check, so a camera must have been chosen at launch.
        m_curCamera.setAdminPassword(oldValue, newValue);
    }

    /**
     * Holds the requested security code until the device confirms it. The
     * CMD_SENIO_CMD_DEV_SECURITY_CODE case then applies it to the camera, the database and the
     * cloud record.
     */
    String view_pwd_new = null;

    /**
     * Uses the same three checks as the admin password, but reports under
     * SET_DEVICE_SECURITY_CODE_RESULT.
     */
    private void handleChangeDeviceSecurityCode(Object object) {
        String oldValue, newValue, confirmValue;
        SetSecurityCodeOrAdminPassword data = (SetSecurityCodeOrAdminPassword) object;
        oldValue = data.oldValue;
        newValue = data.newValue;
        confirmValue = data.confirmValue;

        if (oldValue.isEmpty() || newValue.isEmpty() || confirmValue.isEmpty()) {
            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_DEVICE_SECURITY_CODE_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_ALL_COLUMNS_NEED_TO_BE_FILLED, null);
            return;
        }

        if (!newValue.equals(confirmValue)) {
            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_DEVICE_SECURITY_CODE_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_NEW_PASSWORD_DO_NOT_MATCH, null);
            return;
        }

        if (newValue.equals(getString(R.string.def_code)) || confirmValue.equals(getString(R.string.def_code))) {
            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_DEVICE_SECURITY_CODE_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_SAME_DEFAULT, null);
            return;
        }

        view_pwd_new = newValue;
        m_curCamera.requestSetSecurityCode(oldValue, newValue);
    }

    /**
     * With no restart-bound change pending, finishes at once. Otherwise it posts
     * RESULT_SYSTEM_REBOOT and waits 200 ms. It then sends any deferred record mode and the reboot
     * command, waits 50 × 100 ms = 5 s, posts RESULT_SYSTEM_REBOOT_OK, and waits another 200 ms
     * before finishing. That adds up to about 5.4 s, spent on the EventBus background thread.
     */
    private void handleBack() {
        if (resetRequire || recordModeSelected) {
            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.BACK_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_SYSTEM_REBOOT, null);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (recordModeSelected) {
                // This is the only place the record mode reaches the device. fromRecordModeLevel
                // maps the list position to the device byte, and no re-fetch is made because the
                // device is about to restart.
                sendCommandWithByte(CMD_SENIO_CMD_REC_MODE, DeviceInfoOV.fromRecordModeLevel(recordModePosition), false);
                resetRequire = true;
            }

            if (m_curCamera != null)
                m_curCamera.sendIOCtrl_outer(IOTYPE_USER_IPCAM_DEVICE_REBOOT, null, 0);

            // give the device time to restart
            for (int i = 0; i < 50; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.BACK_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_SYSTEM_REBOOT_OK, null);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        finish();
    }

    /**
     * Syncs the clock and then re-fetches. The device info reply is posted both as the general
     * result and as the pending id plus one.
     */
    private void handleTimeSetup() {
        if (m_curCamera != null)
            m_curCamera.syncDateTime();
        fetchSetting();
    }

    /**
     * These ids name the outgoing commands and also serve as Message.what in the handler.
     * onRecvIOCtrlData copies a reply's channel number into what, and the handler's switch matches
     * it against these values.
     */
    private static final int CMD_SENIO_DEV_INFO = 0x0006;

    private static final int CMD_SENIO_CMD_ADMIN_PASSWORD = 0x0032;

    private static final int CMD_SENIO_CMD_DEV_NETWORK = 0x8000;

    private static final int CMD_SENIO_CMD_ENVIRONMENT_MODE = 0x00ce;

    private static final int CMD_SENIO_CMD_RELAY_TRIGGER = 0x00ff;
    private static final int CMD_SENIO_CMD_DOOR_BELL = 0x00e7;

    private static final int CMD_SENIO_CMD_IO_SAVING_POWER = 0x00b8;
    private static final int CMD_SENIO_CMD_DEFENCE = 0x0045;
    private static final int CMD_SENIO_CMD_MOTION_DEFENCE = 0x001f;
    private static final int CMD_SENIO_CMD_DEV_WIFI_SSID = 0x00b0;
    private static final int CMD_SENIO_CMD_DEV_WIFI_PWD = 0x00b2;
    private static final int CMD_SENIO_CMD_IR_LED_CONTROL = 0x00ba;
    private static final int CMD_SENIO_CMD_OVERWRITE = 0x0040;
    private static final int CMD_SENIO_CMD_IO_SYS_FRAMERATE = 0x0096;
    private static final int CMD_SENIO_CMD_IO_SYS_VIDEO_QUALITY = 0x0094;
    private static final int CMD_SENIO_CMD_IO_SYS_IMG_PARAM = 0x0082;
    private static final int CMD_SENIO_CMD_REC_CYCLE_TIME = 0x00a6;
    private static final int CMD_SENIO_CMD_IR_DEVICE_REMOTE_CONTROL = 0x0102;
    private static final int CMD_SENIO_CMD_REC_MODE = 0x00a4;
    private static final int IOTYPE_USER_IPCAM_DEVICE_REBOOT = 0x004f;

    /**
     * Like most setters here, it maps the list position to one byte through a DeviceInfoOV helper,
     * sends it with a re-fetch, and marks a restart as needed.
     */
    private void handleEnvironmentMode(int position) {
        Log.v("hsc", "handleEnvironmentMode, position = " + position);

        byte b = DeviceInfoOV.fromEnvironmentModeLevel(position);
        sendCommandWithByte(CMD_SENIO_CMD_ENVIRONMENT_MODE, b, true);
        resetRequire = true;
    }

    /**
     * All three relay settings go to the device in a single call. The method therefore starts from
     * the current values in deviceInfoOV and replaces only the one chosen by lockIndex; any other
     * index sends all three unchanged. Each value is mapped with fromRelayTriggerLevel, and the
     * reply comes back as CMD_SENIO_CMD_RELAY_TRIGGER.
     */
    private void handleRelayTriggetLock(int lockIndex, int lockData) {
        Log.v("hsc", "handleRelayTriggetLock, index = " + lockIndex + ", position = " + lockData);

        int relay1 = deviceInfoOV.getRelayTriggerLock1();
        int relay2 = deviceInfoOV.getRelayTriggerLock2();
        int doorbell = deviceInfoOV.getRelayTriggerDoorbell();
        switch (lockIndex) {
            case 0:
                relay1 = lockData;
                break;

            case 1:
                relay2 = lockData;
                break;

            case 2:
                doorbell = lockData;
                break;
        }
        m_curCamera.setRelayTriggerSetting(DeviceInfoOV.fromRelayTriggerLevel(relay1), DeviceInfoOV.fromRelayTriggerLevel(relay2), DeviceInfoOV.fromRelayTriggerLevel(doorbell));
    }

    /**
     * Reads the current ringtone and volume from deviceInfoOV and replaces only the one chosen by
     * index. deviceInfoOV must already be loaded. The reply comes back as CMD_SENIO_CMD_DOOR_BELL.
     */
    private void handleDoorBell(int index, int position) {
        Log.v("hsc", "handleDoorBell, index = " + index + ", position = " + position);

        int ringtone = deviceInfoOV.getDoorbellRingtone();
        int volume = deviceInfoOV.getDoorbellVolume();
        switch (index) {
            case 0:
                ringtone = position;
                break;

            case 1:
                volume = position;
                break;
        }
        // The ringtone goes out as position + 1, so position 2 is sent as 3; the volume goes out
        // unchanged.
        m_curCamera.setDoorBellSetting(ringtone+1, volume);
    }

    private void handlePowerSavingTime(int position) {
        Log.v("hsc", "handlePowerSavingTime, position = " + position);

        byte b = DeviceInfoOV.fromSavingPowerLevel(position);
        sendCommandWithByte(CMD_SENIO_CMD_IO_SAVING_POWER, b, true);
        resetRequire = true;
    }

    /**
     * Unlike the restart-bound settings, this one leaves resetRequire alone. It only re-fetches,
     * so the pending id is answered.
     */
    private void handleNotifyEnable(boolean enable) {
        Log.v("hsc", "handleNotifyEnable, enabled = " + enable);

        byte b = DeviceInfoOV.fromBooleanLevel(enable);
        sendCommandWithByte(CMD_SENIO_CMD_DEFENCE, b, true);
    }

    private void handleMotionDetection(boolean enabled) {
        Log.v("hsc", "handleMotionDetection, enabled = " + enabled);

        byte b = DeviceInfoOV.fromBooleanLevel(enabled);
        sendCommandWithByte(CMD_SENIO_CMD_MOTION_DEFENCE, b, true);
    }

    /**
     * Registers the receiver, starts a scan, and queues a 7 s timeout. Whichever comes first, the
     * scan broadcast or the timeout, runs runnableWifiScanResult. No pending id is recorded,
     * because the result is posted as SCAN_WIFI_RESULT.
     */
    private void handleScanWifi() {
        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiScanReceiver = new WifiScanReceiver();
        registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The return value of startScan is not checked. If no broadcast arrives, the timeout still
        // reports whatever getScanResults holds.
        wifiManager.startScan();
        handler.postDelayed(runnableWifiScanResult, 7000);
    }

    /**
     * Sends the SSID and the password as two separate commands, with a 100 ms pause between them
     * on the background thread. It then re-fetches, which answers SET_WIFI + 1, and marks a
     * restart as needed. data, ssid and password must be non-null.
     */
    private void handleSetWifi(Object object) {
        WifiSsidAndPassword data = (WifiSsidAndPassword) object;
        String ssid = data.ssid;
        String password = data.password;
        if (m_curCamera != null) {
            byte[] pdata;

            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            pdata = ssid.getBytes();
            m_curCamera.sendIOCtrl_outer(CMD_SENIO_CMD_DEV_WIFI_SSID, pdata, pdata.length);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            pdata = password.getBytes();
            m_curCamera.sendIOCtrl_outer(CMD_SENIO_CMD_DEV_WIFI_PWD, pdata, pdata.length);
        }
        fetchSetting();
        resetRequire = true;
    }

    private void handleNightMode(boolean enabled) {
        Log.v("hsc", "handleNightMode, enabled = " + enabled);

        byte b = DeviceInfoOV.fromBooleanLevel(enabled);
        sendCommandWithByte(CMD_SENIO_CMD_IR_LED_CONTROL, b, true);
    }

    private void handleOverwriteSdCard(boolean enabled) {
        Log.v("hsc", "handleOverwriteSdCard, enabled = " + enabled);

        byte b = DeviceInfoOV.fromBooleanLevel(enabled);
        sendCommandWithByte(CMD_SENIO_CMD_OVERWRITE, b, true);
    }

    /**
     * Sends nothing to the device. It records the choice and re-fetches, so the handler lays the
     * chosen position over the new DeviceInfoOV. handleBack does the actual send.
     */
    private void handleRecordMode(int position) {
        Log.v("hsc", "handleRecordMode, position = " + position);

        recordModeSelected = true;
        recordModePosition = position;
        fetchSetting();
    }

    private void handleVideoFramerate(int position) {
        Log.v("hsc", "handleVideoFramerate, position = " + position);

        byte b = DeviceInfoOV.fromFramerateLevel(position);
        sendCommandWithByte(CMD_SENIO_CMD_IO_SYS_FRAMERATE, b, true);
        resetRequire = true;
    }

    private void handleVideoResolution(int position) {
        Log.v("hsc", "handleVideoResolution, position = " + position);

        // The position is sent as a raw byte with no mapping table, so position 3 is sent as byte
        // 3.
        byte b = (byte) position;
        sendCommandWithByte(CMD_SENIO_CMD_IO_SYS_VIDEO_QUALITY, b, true);
        resetRequire = true;
    }

    private void handleBrightness(int position) {
        Log.v("hsc", "handleBrightness, position = " + position);

        byte b = DeviceInfoOV.fromBrightnessLevel(position);
        sendCommandWithByte(CMD_SENIO_CMD_IO_SYS_IMG_PARAM, b, true);
        resetRequire = true;
    }

    private void handleRecordCycleTime(int position) {
        Log.v("hsc", "handleRecordCycleTime, position = " + position);

        byte b = DeviceInfoOV.fromRecCycleLevel(position);
        sendCommandWithByte(CMD_SENIO_CMD_REC_CYCLE_TIME, b, true);
        resetRequire = true;
    }

    /**
     * Reply id the handler matches to report the security code outcome.
     */
    private static final int CMD_SENIO_CMD_DEV_SECURITY_CODE = 0x0016;

    /**
     * Re-fetches only; it does not mark a restart as needed.
     */
    private void handleDeviceRemoteAccess(boolean enabled) {
        Log.v("hsc", "handleDeviceRemoteAccess, enabled = " + enabled);

        byte b = DeviceInfoOV.fromBooleanLevel(enabled);
        sendCommandWithByte(CMD_SENIO_CMD_IR_DEVICE_REMOTE_CONTROL, b, true);
    }

    /**
     * Sends a one-byte payload. With reFetch set, the device info reply that follows completes the
     * pending event. The log line runs even when no camera is set.
     */
    void sendCommandWithByte(int command, byte b, boolean reFetch) {
        Log.d("JswSetting", "Send Command=" + command + " data=" + b);
        if (m_curCamera != null)
            m_curCamera.sendIOCtrl_outer(command, new byte[]{b}, 1);
        if (reFetch)
            fetchSetting();
    }

    /**
     * Runs on the main thread through the handler. The receiver cancels the timeout before
     * posting, so the timeout and the broadcast do not both run this. It keeps only networks from
     * 2400 to 2500 MHz that P2PDev.isCameraAp does not flag. Example: 2437 MHz is kept, 5180 MHz
     * is dropped. Duplicate SSIDs are kept.
     */
    private Runnable runnableWifiScanResult = new Runnable() {
        @Override
        public void run() {
            unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = null;
            List<String> ssids = new ArrayList<>();

            // An empty result list produces an empty list in the posted event.
            List<ScanResult> ssidList = wifiManager.getScanResults();
            for (int i = 0; i < ssidList.size(); i++) {
                int frequency = ssidList.get(i).frequency;
                if (frequency >= 2400 && frequency <= 2500 && !P2PDev.isCameraAp(ssidList.get(i).SSID)) {
                    ssids.add(ssidList.get(i).SSID);
                }
            }

            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SCAN_WIFI_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL, ssids);
        }
    };

    /**
     * Builds a result event and posts it to the default bus, where the fragment and this
     * activity's own background subscriber both receive it.
     */
    private void fagmentScAdvancedSettingItemEventBusPost(int event, int responseStatus, Object object) {
        FragmentScAdvancedSettingCommandEvent fsasEvent = new FragmentScAdvancedSettingCommandEvent();
        fsasEvent.setEvent(event);
        fsasEvent.setResponseStatus(responseStatus);
        fsasEvent.setObject(object);
        EventBus.getDefault().post(fsasEvent);
    }

    /**
     * Runs on the main thread. Only DI_SETUP is handled, opening DISetupActivity with the same
     * index so it can look up the same device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFragmentScAdvancedSettingListEvent(FragmentScAdvancedSettingListEvent event) {
        if (event.getEvent() == FragmentScAdvancedSettingListEvent.DI_SETUP) {
            Intent intent = new Intent();
            intent.putExtra("index", m_curIndex);
            intent.setClass(ActivityScAdvancedSetting.this, DISetupActivity.class);
            startActivity(intent);
        }
    }

    /**
     * super is not called. Back goes through handleBack instead, so a pending reboot happens
     * before finish.
     */
    @Override
    public void onBackPressed() {
        FragmentScAdvancedSettingCommandEvent fsasEvent = new FragmentScAdvancedSettingCommandEvent();
        fsasEvent.setEvent(FragmentScAdvancedSettingCommandEvent.BACK);
        EventBus.getDefault().post(fsasEvent);
    }

    /**
     * Reports newer firmware only when both files exist and isFileVersionGreater accepts the
     * version file. Otherwise it deletes whichever file exists, so a later check starts with
     * neither. Uses the camera without a null check.
     */
    private void handleLocalFirmwareUpdateInfo() {
        File firmFile = new File(m_curCamera.getFirmwareFilePath());
        File verFile = new File(m_curCamera.getFirmwareVersionFilePath());

        int status;
        if (firmFile.exists() && verFile.exists() && m_curCamera.isFileVersionGreater(verFile)) {
            status = FragmentScAdvancedSettingCommandEvent.RESULT_HAS_NEWER_FIRMWARE;
        } else {
            status = FragmentScAdvancedSettingCommandEvent.RESULT_NOT_EXIST_NEWER_FIRMWARE;
            if (firmFile.exists())
                firmFile.delete();
            if (verFile.exists())
                verFile.delete();
        }

        fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.GET_LOCAL_FIRMWARE_UPDATE_INFO_RESULT, status, null);
    }

    /**
     * Created by the remote check and kept only when the server status is 3 or higher. Download
     * and upgrade call it without a null check, so they need a prior check that kept it.
     */
    private OTAManager mOTAManager = null;

    /**
     * Can be called repeatedly; it does nothing further once the field is null.
     */
    private void destroyOtaManager() {
        if (mOTAManager != null) {
            mOTAManager.destroy();
        }
        mOTAManager = null;
    }

    /**
     * Does nothing and posts nothing when there is no camera or it is not connected. A free SD
     * capacity below 10 is reported as RESULT_NOT_ENOUGH_STORAGE. Otherwise any earlier manager is
     * released before a new one checks the server. Server status 3 maps to newer firmware, 2 or -4
     * to none, and anything else to a failed check. The server's message is passed along as the
     * event object.
     */
    private void handleRemoteFirmwareUpdateInfo() {
        if (m_curCamera != null && m_curCamera.isConnected()) {
            if (m_curCamera.getFreeSDCardCapacity() < 10) {
                fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.CHECK_REMOTE_FIRMWARE_UPDATE_INFO_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_NOT_ENOUGH_STORAGE, null);
            } else {
                destroyOtaManager();
                mOTAManager = new OTAManager(this, m_curCamera);
                mOTAManager.checkServer(new OTAManager.OnCheckListener() {
                    @Override
                    public void onCheckResult(int serverStatus, String message) {
                        int status;
                        if (serverStatus == 3)
                            status = FragmentScAdvancedSettingCommandEvent.RESULT_HAS_NEWER_FIRMWARE;
                        else if (serverStatus == 2 || serverStatus == -4)
                            status = FragmentScAdvancedSettingCommandEvent.RESULT_NOT_EXIST_NEWER_FIRMWARE;
                        else
                            status = FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_CHECK_REMOTE_FIRMWARE_UPDATE_INFO;
                        fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.CHECK_REMOTE_FIRMWARE_UPDATE_INFO_RESULT, status, message);
                        // Example: status 2 or -4 releases the manager, while 3 keeps it for the
                        // download that may follow.
                        if (serverStatus < 3)
                            destroyOtaManager();
                    }
                });
            }
        }
    }

    /**
     * Progress is posted as an int under RESULT_DOWNLOAD_REMOTE_FIRMWARE_PROGRESS_UPDATE, and
     * upload progress is ignored. Here a result of 1 means success.
     */
    private void handleRemoteFirmwareDownload(boolean start) {
        if (start) {
            mOTAManager.startDownload(new OTAManager.OnOTAListener() {
                @Override
                public void onUploadProgressUpdate(int progress, boolean toDevice) {

                }

                @Override
                public void onDownloadProgressUpdate(int progress) {
                    fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.DOWNLOAD_REMOTE_FIRMWARE_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_DOWNLOAD_REMOTE_FIRMWARE_PROGRESS_UPDATE, progress);
                }

                @Override
                public void onResult(int result) {
                    int status = result == 1 ? FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL : FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_DOWNLOAD_REMOTE_FIRMWARE;
                    fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.DOWNLOAD_REMOTE_FIRMWARE_RESULT, status, null);
                }
            });
        } else {
            destroyOtaManager();
        }
    }

    /**
     * Reports upload progress only. Here a result of 0 means success, unlike the download, where
     * it is 1. Both branches post UPDATE_FIRMWARE_RESULT with the status that was worked out.
     */
    private void handleUpdateFirmware(boolean start) {
        if (start) {
            mOTAManager.startUpgrade(new OTAManager.OnOTAListener() {
                @Override
                public void onUploadProgressUpdate(int progress, boolean toDevice) {
                    fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.UPDATE_FIRMWARE_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_UPDATE_FIRMWARE_PROGRESS_UPDATE, progress);
                }

                @Override
                public void onDownloadProgressUpdate(int progress) {
                }

                @Override
                public void onResult(int result) {
                    int status = result == 0 ? FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL : FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_UPDATE_FIRMWARE;
                    if (status == FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL)
                        fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.UPDATE_FIRMWARE_RESULT, status, null);
                    else
                        fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.UPDATE_FIRMWARE_RESULT, status, null);
                }
            });
        } else {
            destroyOtaManager();
        }
    }

    /**
     * Any scan-results broadcast moves the result reporting ahead of the timeout.
     */
    private class WifiScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing the queued timeout first stops the runnable from running twice.
            handler.removeCallbacks(runnableWifiScanResult);
            handler.post(runnableWifiScanResult);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so device replies are handled there. Message.getData returns an empty Bundle when
     * none was set, so data is null for replies that carry no payload.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }

            switch (msg.what) {
                case CMD_SENIO_CMD_DEV_NETWORK:
                    if (data != null) {
                        // Parses the extended network info and posts it directly, with no
                        // pending-id step.
                        Ex_IOCTRLNetworkExtendInfo info = new Ex_IOCTRLNetworkExtendInfo(data);
                        fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.GET_NETWORK_EXTEND_INFO_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL, info);
                    }
                    break;

                case CMD_SENIO_DEV_INFO:
                    if (data != null) {
                        // Replaces the stored info on each reply and lays any deferred record mode
                        // over it.
                        deviceInfoOV = new DeviceInfoOV(data);
                        if (recordModeSelected) {
                            deviceInfoOV.setRecordMode(recordModePosition);
                        }
                        fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.GET_DEVICE_INFOMATION_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL, deviceInfoOV);
                        // Example: after a SET_BRIGHTNESS request, this reply posts
                        // GET_DEVICE_INFOMATION_RESULT, then SET_BRIGHTNESS + 1, then clears the
                        // pending id.
                        if (lastFragmentScAdvancedSettingItemEventBusPost != -1) {
                            fagmentScAdvancedSettingItemEventBusPost(lastFragmentScAdvancedSettingItemEventBusPost + 1, FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL, deviceInfoOV);
                            lastFragmentScAdvancedSettingItemEventBusPost = -1;
                        }
                    }
                    break;

                case CMD_SENIO_CMD_RELAY_TRIGGER:
                    if (data != null) {
                        Ex_IOCTRLOvRelayTrigger.RelayTrigger relayTrigger = Ex_IOCTRLOvRelayTrigger.setByte(data);
                        // Updates the existing deviceInfoOV in place, so it must already be set.
                        deviceInfoOV.setRelayTrigger(relayTrigger.relay1, relayTrigger.relay2, relayTrigger.relay3);
                        if (lastFragmentScAdvancedSettingItemEventBusPost != -1) {
                            fagmentScAdvancedSettingItemEventBusPost(lastFragmentScAdvancedSettingItemEventBusPost + 1, FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL, deviceInfoOV);
                            lastFragmentScAdvancedSettingItemEventBusPost = -1;
                        }
                    }
                    break;
                case CMD_SENIO_CMD_DOOR_BELL:
                    if (data != null) {
                        Ex_IOCTRLOvDoorBellSetting.DoorBellSetting doorBellSetting = Ex_IOCTRLOvDoorBellSetting.setByte(data);
                        int ringtone = doorBellSetting.track;
                        int volume = doorBellSetting.volume;
                        deviceInfoOV.setDoorbellRingtoneAndVolume(ringtone, volume);
                        // Completion is delayed by 80 ms per ringtone value; ringtone 3 gives 240
                        // ms. The pending id is read when the runnable runs, so a newer request
                        // may have replaced it by then.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (lastFragmentScAdvancedSettingItemEventBusPost != -1) {
                                    fagmentScAdvancedSettingItemEventBusPost(lastFragmentScAdvancedSettingItemEventBusPost + 1, FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL, deviceInfoOV);
                                    lastFragmentScAdvancedSettingItemEventBusPost = -1;
                                }
                            }
                        }, 80 * ringtone);

                    }
                    break;

                case CMD_SENIO_CMD_ADMIN_PASSWORD:
                    // A first byte of 0 means success. Any other value, or no payload, is reported
                    // as failure.
                    if (data != null && data[0] == 0) {
                        fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_ADMIN_PASSWORD_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL, null);
                    } else
                        fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_ADMIN_PASSWORD_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_SET_ADMIN_PASSWORD, null);
                    break;

                case CMD_SENIO_CMD_DEV_SECURITY_CODE:
                    if (data != null) {
                        // On success it applies the new code to the camera, stores it encoded in
                        // the TabCameras row for the camera's id, and, if the cloud web controller
                        // is logged in, pushes the DID, name and new code. Database or cloud
                        // exceptions are only printed, and success is still posted. A reply with
                        // no payload posts no result.
                        if (data != null && data[0] == 0 && m_curCamera != null) {
                            m_curCamera.setView_pwd(view_pwd_new);
                            ContentValues values = new ContentValues();
                            values.put("view_pwd", DatabaseHelper.encodeString(view_pwd_new));
                            try {
                                DatabaseHelper.update(ActivityScAdvancedSetting.this, "TabCameras", values, (int) m_curCamera.get_id());
                                JswOmgWebController webController = JswOmgWebController.getWebController(ActivityScAdvancedSetting.this, getString(R.string.config_cloud_server_domain));
                                if (webController.isLogined()) {
                                    webController.setDid(m_curCamera.getDev_id1());
                                    webController.setName(m_curCamera.getCam_name());
                                    webController.setPassword(m_curCamera.getView_pwd());
                                    webController.editDid();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_DEVICE_SECURITY_CODE_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL, null);
                        } else
                            fagmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_DEVICE_SECURITY_CODE_RESULT, FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_SET_DEVICE_SECURITY_CODE, null);
                    }
                    break;
            }
        }
    };

    /**
     * Called by the camera for each reply. The channel number becomes Message.what, param goes
     * into obj, and the payload is placed in the Bundle under "data" only when non-null. Sending
     * the message moves handling onto the main thread.
     */
    @Override
    public void onRecvIOCtrlData(int sessionChannel, Object param, byte[] data) {
        Message msg = handler.obtainMessage();
        msg.what = sessionChannel;
        msg.obj = param;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        handler.sendMessage(msg);
    }
}
