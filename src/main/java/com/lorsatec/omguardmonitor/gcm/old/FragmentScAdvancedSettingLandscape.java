/*
 * Hosts the tablet layout of the advanced settings: a settings-list child fragment, a replaceable
 * operate zone, and a header whose back button and title it controls. Panels reach it only through
 * the default EventBus. List events choose which panel goes into the operate zone or set the title
 * text. Command-result events, taken on a background thread, cache the device and network info
 * that later panels receive. It listens only between onResume and onPause, so events posted
 * outside that window are not seen and the caches keep their last values. The back button forwards
 * a BACK command event to other subscribers.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLNetworkExtendInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 進階設定 平板 主要Fragment
 * */
public class FragmentScAdvancedSettingLandscape extends Fragment {

    /**
     * The panel last placed in the operate zone, which switchOperateZone compares against to skip
     * re-adding the same instance.
     */
    private Fragment currentFragment = null;

    private FragmentScAdvancedSettingList settingListfragment = null;

    /**
     * Starts with the admin-password text to match the first panel, then follows the
     * SET_TITLE_TEXT event each panel posts while building its view.
     */
    private TextView textViewTitle;

    /**
     * Set by background events 6 and 58, and null until they arrive. The single-choice cases below
     * read deviceInfoOV and do nothing until event 6 has arrived.
     */
    private DeviceInfoOV deviceInfoOV;
    /**
     * Cached from GET_NETWORK_EXTEND_INFO_RESULT and handed only to the device-information panel.
     */
    private Ex_IOCTRLNetworkExtendInfo networkInfo;

    private int m_curIndex = -1;
    /**
     * Handed to the cloud-setting panel; stays null until setCamera is called.
     */
    private P2PDev m_curCamera = null;

    public static FragmentScAdvancedSettingLandscape newInstance() {
        return new FragmentScAdvancedSettingLandscape();
    }

    public FragmentScAdvancedSettingLandscape() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("hsc", "FragmentScAdvancedSettingLandscape - onCreateView");
        View view = inflater.inflate(R.layout.fragment_sc_advanced_setting_landscape, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        Log.v("hsc", "FragmentScAdvancedSettingLandscape - onResume");
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        Log.v("hsc", "FragmentScAdvancedSettingLandscape - onPause");
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        Log.v("hsc", "FragmentScAdvancedSettingLandscape - onDestroyView");
        super.onDestroyView();
    }

    private void initViews(View view){
        initTitleBar(view);
        initSettingList();
        initOperateZone();
    }

    private void initTitleBar(View view){
        ((ImageButton)view.findViewById(R.id.imgBtnLeft)).setOnClickListener(btnBackOnClickListener);
        textViewTitle = view.findViewById(R.id.textViewHeaderTitle);
        textViewTitle.setText(R.string.txtAdminPasswd);
    }

    private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 返回
            fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.BACK, null);
        }
    };

    private void fragmentScAdvancedSettingItemEventBusPost(int event, Object object){

        FragmentScAdvancedSettingCommandEvent fragmentScAdvancedSettingCommandEvent =
                new FragmentScAdvancedSettingCommandEvent();
        fragmentScAdvancedSettingCommandEvent.setEvent(event);
        fragmentScAdvancedSettingCommandEvent.setObject(object);
        EventBus.getDefault().post(fragmentScAdvancedSettingCommandEvent);
    }

    /**
     * Added through the child fragment manager, so the list lives and dies with this fragment.
     * commit is asynchronous, so the list's views appear after this method returns.
     */
    private void initSettingList(){

        FragmentManager fragmentManager = getChildFragmentManager();
        settingListfragment = FragmentScAdvancedSettingList.newInstance();
        fragmentManager.beginTransaction()
                .add(R.id.fragmentSettingList, settingListfragment)
                .commit();
    }

    /**
     * Opens with the admin-password panel, which matches the initial header title.
     */
    private void initOperateZone(){

        switchOperateZone(FragmentScAdvancedSettingAdminPassword.newInstance());
    }

    /**
     * Fragment equality is instance identity, so this skips only when the very same object is
     * passed again; a new instance of the same panel type still replaces the current one. replace
     * removes whatever sits in the operate-zone container, and the new panel then posts its own
     * title from onCreateView.
     */
    private void switchOperateZone(Fragment fragment){

        if (fragment.equals(currentFragment)) {
            Log.v("hsc", "same fragment");
            return;
        }
        currentFragment = fragment;
        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentOperateZone, currentFragment)
                .commit();
    }

    /**
     * Runs on the main thread because it changes views and fragments. Single-choice panels get the
     * cached value as the row to pre-select; a brightness value of 2, for example, marks the third
     * row. List codes with no case here, such as TIME_SETUP or NIGHT_MODE, leave the operate zone
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFragmentScAdvancedSettingListEvent(FragmentScAdvancedSettingListEvent event) {

        switch (event.getEvent()) {
            // 設定TitleBar的文字
            case FragmentScAdvancedSettingListEvent.SET_TITLE_TEXT:
                // The payload is a string resource id posted as an Integer and unboxed by this
                // cast.
                textViewTitle.setText((int) event.getObject());
                break;
            case FragmentScAdvancedSettingListEvent.ADMIN_PASSWORD:
                switchOperateZone(FragmentScAdvancedSettingAdminPassword.newInstance());
                break;
            case FragmentScAdvancedSettingListEvent.DEVICE_SECURITY_CODE:
                switchOperateZone(FragmentScAdvancedSettingDeviceSecurityCode.newInstance());
                break;
            case FragmentScAdvancedSettingListEvent.WIFI_SETTING:
                if (deviceInfoOV == null) break;
                switchOperateZone(FragmentScAdvancedSettingWiFiSetting.newInstance(deviceInfoOV));
                break;
            case FragmentScAdvancedSettingListEvent.DEVICE_INFORMATION:
                switchOperateZone(FragmentScAdvancedSettingDeviceInformation.newInstance(deviceInfoOV, networkInfo));
                break;
            case FragmentScAdvancedSettingListEvent.ENVIRONMENT_MODE:
                if (deviceInfoOV == null) break;
                switchOperateZone(FragmentScAdvancedSettingSingleChoice.newInstance(FragmentScAdvancedSettingSingleChoice.VIDEO_SETTINGS_ENVIRONMENT_MODE, deviceInfoOV.getEnvironmentMode()));
                break;
            case FragmentScAdvancedSettingListEvent.VIDEO_FRAMERATE:
                if (deviceInfoOV == null) break;
                switchOperateZone(FragmentScAdvancedSettingSingleChoice.newInstance(FragmentScAdvancedSettingSingleChoice.VIDEO_SETTINGS_VIDEO_FRAMERATE, deviceInfoOV.getVideoFramerate()));
                break;
            case FragmentScAdvancedSettingListEvent.VIDEO_RESOLUTION:
                if (deviceInfoOV == null) break;
                switchOperateZone(FragmentScAdvancedSettingSingleChoice.newInstance(FragmentScAdvancedSettingSingleChoice.VIDEO_SETTINGS_VIDEO_RESOLUTION, deviceInfoOV.getVideoResolution()));
                break;
            case FragmentScAdvancedSettingListEvent.BRIGHTNESS:
                if (deviceInfoOV == null) break;
                switchOperateZone(FragmentScAdvancedSettingSingleChoice.newInstance(FragmentScAdvancedSettingSingleChoice.VIDEO_SETTINGS_BRIGHTNESS, deviceInfoOV.getBrightness()));
                break;
            case FragmentScAdvancedSettingListEvent.RECORD_CYCLE_TIME:
                if (deviceInfoOV == null) break;
                switchOperateZone(FragmentScAdvancedSettingSingleChoice.newInstance(FragmentScAdvancedSettingSingleChoice.VIDEO_SETTINGS_RECORD_CYCLE_TIME, deviceInfoOV.getRecordCycleTime()));
                break;
            case FragmentScAdvancedSettingListEvent.POWER_SAVING_TIME:
                if (deviceInfoOV == null) break;
                switchOperateZone(FragmentScAdvancedSettingSingleChoice.newInstance(FragmentScAdvancedSettingSingleChoice.POWER_MANAGEMENT_SETTINGS_POWER_SAVING_TIME, deviceInfoOV.getPowerSavingTime()));
                break;
            case FragmentScAdvancedSettingListEvent.DOORBELL_RINGTONE:
                if (deviceInfoOV == null) break;
                switchOperateZone(FragmentScAdvancedSettingSingleChoice.newInstance(FragmentScAdvancedSettingSingleChoice.DOORBELL_SOUND_SETTINGS_RINGTONE, deviceInfoOV.getDoorbellRingtone()));
                break;
            case FragmentScAdvancedSettingListEvent.DOORBELL_VOLUME:
                if (deviceInfoOV == null) break;
                switchOperateZone(FragmentScAdvancedSettingSingleChoice.newInstance(FragmentScAdvancedSettingSingleChoice.DOORBELL_SOUND_SETTINGS_VOLUME, deviceInfoOV.getDoorbellVolume()));
                break;
            case FragmentScAdvancedSettingListEvent.CLOUD_SETTING:
                switchOperateZone(FragmentScAdvancedSettingCloudSetting.newInstance(m_curCamera));
                break;
        }
    }

    /**
     * Runs on a background thread and only stores references, which the main-thread handler reads
     * later. Each payload is cast to the type its result code carries, so an object of another
     * type throws ClassCastException here.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFragmentScAdvancedSettingItemEventBackground(FragmentScAdvancedSettingCommandEvent event) {

        switch (event.getEvent()) {
            // 裝置資訊
            case FragmentScAdvancedSettingCommandEvent.GET_DEVICE_INFOMATION_RESULT:
                deviceInfoOV = (DeviceInfoOV)event.getObject();
                break;
            // 網路資訊
            case FragmentScAdvancedSettingCommandEvent.GET_NETWORK_EXTEND_INFO_RESULT:
                networkInfo = (Ex_IOCTRLNetworkExtendInfo)event.getObject();
                break;
        }
    }

    /**
     * Stores the device for the cloud-setting panel and sets m_curIndex to -1, whatever index is
     * passed.
     */
    public void setCamera(P2PDev dev, int index) {
        m_curIndex = -1;
        m_curCamera = dev;
    }
}
