/*
 * Builds and runs an expandable list of a device's advanced settings in seven groups, and talks to
 * the rest of the app only through EventBus. Plain row taps post navigation events, while taps on
 * a row's button or switch post command events and show a waiting dialog. Command results reach
 * the MAIN-thread subscriber, which writes into item models, calls notifyDataSetChanged and
 * dismisses dialogs. The subscription lasts from onResume to onPause, and on the first resume a
 * fetch with a 15000 ms timeout asks for device and firmware state. The firmware path runs check,
 * download prompt, download progress, update prompt, update progress, then a delayed BACK command.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.omguardmonitor.gcm.view.Alert;
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog;
import com.lorsatec.sdk.general.CountDownTimer;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The group model list is rebuilt each time the view is created, and item models are then changed
 * in place by tag and redrawn with notifyDataSetChanged.
 */
public class FragmentScAdvancedSettingList extends Fragment {
    private ExpandableListView expandableListView;
    private AdvancedSettingExpandableListAdapter adapter;
    /**
     * The adapter gets this same list instance. Updates change its item models rather than
     * swapping the list, so the adapter shows them after notifyDataSetChanged.
     */
    private List<AdvancedSettingExpandableListGroupModel> advancedSettingExpandableListGroupModelList;
    /**
     * One reference is shared by the first-fetch dialog, the per-command waiting dialog and the
     * rebooting dialog. Each new dialog replaces the reference, and result handlers dismiss
     * whichever one is current.
     */
    private CustomDialog loadingDialog;
    /**
     * Stays true until the first device-information result arrives, so every resume before then
     * repeats the fetch and its dialog.
     */
    private boolean firstFetchSetting = true;
    /**
     * Set by firstFetchSetting and reset to null by its own onFinish. onPause and the first
     * device-information result cancel it without clearing it.
     */
    private CountDownTimer timer = null;

    /**
     * Holds the last DeviceInfoOV from a device-information or successful setting result. It is
     * null until one arrives, and while null handleFirmwareUpdate skips its free-space check.
     */
    private DeviceInfoOV deviceInfo;
    /**
     * Progress dialog shared by firmware download and firmware update. Progress and result events
     * act on it only when it is non-null.
     */
    private CustomDialog progressCustomDialog;

    public FragmentScAdvancedSettingList() {

    }

    public static FragmentScAdvancedSettingList newInstance() {
        return new FragmentScAdvancedSettingList();
    }

    /**
     * Row tags: each value is stored in an item model, handed back by the adapter's click
     * callbacks, and matched by the switch cases and by findItemByTag. A tag must therefore equal
     * the value used at both ends.
     */
    public static final int BASIC_SETTINGS_ADMIN_PASSWORD = 1;
    public static final int BASIC_SETTINGS_DEVICE_SECURITY_CODE = 2;
    public static final int BASIC_SETTINGS_TIME_SETUP = 3;
    public static final int BASIC_SETTINGS_WIFI_SETTING = 4;
    public static final int BASIC_SETTINGS_CLOUD_SETTING = 5;
    public static final int BASIC_SETTINGS_NOTIFY_ENABLE = 6;
    public static final int BASIC_SETTINGS_ACOUSTIC_ECHO = 7;
    public static final int BASIC_SETTINGS_ENVIRONMENT_MODE = 8;

    /**
     * Tags outside the basic group are hex values whose high digit differs per group (0x2x SD
     * card, 0x3x video, 0x4x power, 0x5x doorbell, 0x6x DI, 0x8x device). Only exact values are
     * ever compared.
     */
    public static final int VIDEO_SETTINGS_VIDEO_FRAMERATE = 0x32;
    public static final int VIDEO_SETTINGS_VIDEO_RESOLUTION = 0x33;
    public static final int VIDEO_SETTINGS_BRIGHTNESS = 0x34;
    public static final int VIDEO_SETTINGS_RECORD_CYCLE_TIME = 0x35;

    public static final int SD_CARD_SETTINGS_OVERWRITE_SD_CARD = 0x21;

    public static final int DEVICE_SETTINGS_FIRMWARE_UPDATE = 0x81;
    public static final int DEVICE_SETTINGS_DEVICE_INFORMATION = 0x81;

    public static final int POWER_MANAGEMENT_SETTINGS_POWER_SAVING_TIME = 0x41;
    public static final int POWER_MANAGEMENT_SETTINGS_DEVICE_BATTERY_SAVING_MODE = 0x42;

    public static final int DOORBELL_SOUND_SETTINGS_RINGTONE = 0x51;
    public static final int DOORBELL_SOUND_SETTINGS_VOLUME = 0x52;

    public static final int DI_SETTINGS = 0x61;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("hsc", "FragmentScAdvancedSettingList - onCreateView");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sc_advanced_setting_list, container, false);

        // The list and adapter are built before the view is returned, so they already exist when
        // onResume triggers fetches whose results call adapter.notifyDataSetChanged.
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        Log.v("hsc", "FragmentScAdvancedSettingList - onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.v("hsc", "FragmentScAdvancedSettingList - onResume");
        super.onResume();
        // Registered here and unregistered in onPause, so results are handled only while the
        // fragment is resumed. A result posted while it is paused is not delivered to it.
        EventBus.getDefault().register(this);
        // Registering before this call means replies to the commands posted inside
        // firstFetchSetting can reach the subscriber.
        if(firstFetchSetting == true) {
            firstFetchSetting();
        }
    }

    /**
     * Shows a non-cancelable loading dialog, starts a timeout and posts three fetch commands. Only
     * the device-information result ends the wait early.
     */
    private void firstFetchSetting() {
        // A dialog left over from an earlier resume is dismissed before the reference is replaced,
        // so two loading dialogs don't stack up.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = new CustomDialog(getActivity());
        View loadingView = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
        TextView timeStamp = (TextView) loadingView.findViewById(R.id.textViewMessage);
        timeStamp.setText(R.string.txtTimeStampFetchSetting);

        RotateLoading rotateLoading = (RotateLoading) loadingView.findViewById(R.id.rotateLoading);

        rotateLoading.start();

        loadingDialog.setContentView(loadingView)
                .setCancelable(false)
                .show();
        // The timer is built with a 15000 ms window and 1000 ms ticks that do nothing. If the
        // dialog is still showing at the end, it is dismissed with a timeout toast, and
        // firstFetchSetting stays true so the next resume retries.
        timer = new CountDownTimer(15000, 1000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // Checking isShowing means a result that already closed the dialog also suppresses
                // the timeout toast.
                if(loadingDialog.isShowing() == true) {
                    loadingDialog.dismiss();
                    Alert.Companion.showToast(getActivity(), getText(R.string.advance_setting_timeout).toString());
                }
                timer = null;
            }
        }.start();

        // Posted only after the dialog and timer exist, so a reply that is handled right away can
        // still find them and dismiss them.
        fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.GET_NETWORK_EXTEND_INFO, null);
        fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.GET_DEVICE_INFOMATION, null);
        fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.GET_LOCAL_FIRMWARE_UPDATE_INFO, null);
    }

    @Override
    public void onPause() {
        Log.v("hsc", "FragmentScAdvancedSettingList - onPause");
        super.onPause();
        // Pairs with the register call in onResume. EventBus refuses to register the same
        // subscriber twice, so the two calls must stay balanced.
        EventBus.getDefault().unregister(this);
        // Cancels a pending first-fetch timeout so its toast can't fire while the fragment is
        // paused. The next resume replaces the field.
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onStop() {
        Log.v("hsc", "FragmentScAdvancedSettingList - onStart");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.v("hsc", "FragmentScAdvancedSettingList - onDestroyView");
        super.onDestroyView();
    }

    private void initViews(View rootView) {
        initSettingList(rootView);
    }

    private void initSettingList(View rootView)
    {
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        // Removes the default group arrow and dividers, so only the adapter's own views draw the
        // rows.
        expandableListView.setGroupIndicator(null);
        expandableListView.setDivider(null);
        expandableListView.setDividerHeight(0);
        advancedSettingExpandableListGroupModelList = generateAdvancedSettingExpandableList();
        adapter = new AdvancedSettingExpandableListAdapter(getActivity(), expandableListView, advancedSettingExpandableListGroupModelList);
        adapter.setItemClickListener(advancedSettingExpandableListAdapterItemClickListener);
        expandableListView.setAdapter(adapter);
        // Index 0 is the basic settings group, the first one added in
        // generateAdvancedSettingExpandableList.
        expandableListView.expandGroup(0);
    }

    /**
     * The order of adds sets the group positions in the list. Reordering changes which group
     * expandGroup(0) opens on start.
     */
    private List<AdvancedSettingExpandableListGroupModel> generateAdvancedSettingExpandableList()
    {
        List<AdvancedSettingExpandableListGroupModel> advancedSettingExpandableListGroupModelList = new ArrayList<>();
        advancedSettingExpandableListGroupModelList.add(createBasicSettingsList());
        advancedSettingExpandableListGroupModelList.add(createVideoSettingsList());
        advancedSettingExpandableListGroupModelList.add(createPowerManagementSettingsList());
        advancedSettingExpandableListGroupModelList.add(createDoorbellSoundSettingsList());
        advancedSettingExpandableListGroupModelList.add(createDISettingsList());
        advancedSettingExpandableListGroupModelList.add(createSdCardSettingsList());
        advancedSettingExpandableListGroupModelList.add(createDeviceSettingsList());
        return advancedSettingExpandableListGroupModelList;
    }

    private AdvancedSettingExpandableListGroupModel createBasicSettingsList()
    {
        AdvancedSettingExpandableListGroupModel advancedSettingExpandableListGroupModel = new AdvancedSettingExpandableListGroupModel(null, null, R.string.basic_settings);
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(BASIC_SETTINGS_ADMIN_PASSWORD, R.drawable.adv_select_admin_password, R.string.txtAdminPasswd, true));
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(BASIC_SETTINGS_DEVICE_SECURITY_CODE, R.drawable.adv_select_device_password, R.string.txtDevPasswd, true));
        // Time setup carries a button instead of opening a page. Its tag has no case in
        // onItemClick, so a plain tap on this row is only logged.
        advancedSettingExpandableListGroupModel.addItem(createAdvancedSettingExpandableListItemModelWithExtendedButton(BASIC_SETTINGS_TIME_SETUP, R.mipmap.icon_timesetup_01, R.string.sc_time_setup, false, R.string.btn_setup));
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(BASIC_SETTINGS_CLOUD_SETTING, R.drawable.adv_select_cloud_setting, R.string.txtCloudSetting, true));
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(BASIC_SETTINGS_ENVIRONMENT_MODE, R.drawable.adv_select_anti_flicker_setting, R.string.sc_environment_mode, true));

        return advancedSettingExpandableListGroupModel;
    }

    /**
     * Sets the button label from a string resource. The firmware row's label is later swapped by
     * updateFirmwareUpdate and read back in onExtendedItemClick.
     */
    private AdvancedSettingExpandableListItemModel createAdvancedSettingExpandableListItemModelWithExtendedButton(Integer tag, Integer icon, Integer title, boolean highlightable, int buttonTitle)
    {
        AdvancedSettingExpandableListItemModel advancedSettingExpandableListItemModel = new AdvancedSettingExpandableListItemModel(tag, icon, title, highlightable);
        advancedSettingExpandableListItemModel.setExtendedButton(buttonTitle);
        return advancedSettingExpandableListItemModel;
    }

    /**
     * Every switch starts off. Its real value is written by the update methods once a DeviceInfoOV
     * arrives.
     */
    private AdvancedSettingExpandableListItemModel createAdvancedSettingExpandableListItemModelWithExtendedSwitch(Integer tag, Integer icon, Integer title, boolean highlightable)
    {
        AdvancedSettingExpandableListItemModel advancedSettingExpandableListItemModel = new AdvancedSettingExpandableListItemModel(tag, icon, title, highlightable);
        advancedSettingExpandableListItemModel.setExtendedSwitch(false);
        return advancedSettingExpandableListItemModel;
    }

    private AdvancedSettingExpandableListGroupModel createVideoSettingsList()
    {
        AdvancedSettingExpandableListGroupModel advancedSettingExpandableListGroupModel = new AdvancedSettingExpandableListGroupModel(null, null, R.string.video_settings);
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(VIDEO_SETTINGS_VIDEO_FRAMERATE, R.drawable.adv_select_video_framrate, R.string.video_framerate, true));
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(VIDEO_SETTINGS_VIDEO_RESOLUTION, R.drawable.adv_select_video_resolution, R.string.video_resolution, true));
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(VIDEO_SETTINGS_BRIGHTNESS, R.drawable.adv_select_video_brightness, R.string.brightness, true));
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(VIDEO_SETTINGS_RECORD_CYCLE_TIME, R.drawable.adv_select_video_recordcycletime, R.string.record_cycle_time, true));


        return advancedSettingExpandableListGroupModel;
    }

    private AdvancedSettingExpandableListGroupModel createPowerManagementSettingsList()
    {
        AdvancedSettingExpandableListGroupModel advancedSettingExpandableListGroupModel = new AdvancedSettingExpandableListGroupModel(null, null, R.string.power_management);
        // This switch shows the inverse of device remote access. updateDeviceBatterySavingMode
        // writes !getDeviceRemoteAccess(), and a toggle posts !selected.
        advancedSettingExpandableListGroupModel.addItem(createAdvancedSettingExpandableListItemModelWithExtendedSwitch(POWER_MANAGEMENT_SETTINGS_DEVICE_BATTERY_SAVING_MODE, R.mipmap.icon_batterysavingmode_01, R.string.device_remote_access, false));
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(POWER_MANAGEMENT_SETTINGS_POWER_SAVING_TIME, R.drawable.adv_select_powersavingtime, R.string.sc_power_saving, true));

        return advancedSettingExpandableListGroupModel;
    }

    private AdvancedSettingExpandableListGroupModel createDoorbellSoundSettingsList()
    {
        AdvancedSettingExpandableListGroupModel advancedSettingExpandableListGroupModel = new AdvancedSettingExpandableListGroupModel(null, null, R.string.doorbell_sounds);
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(DOORBELL_SOUND_SETTINGS_VOLUME, R.drawable.adv_select_doorbell_tone_volume, R.string.sc_volume_setting, true));

        return advancedSettingExpandableListGroupModel;
    }


    private AdvancedSettingExpandableListGroupModel createDISettingsList()
    {
        AdvancedSettingExpandableListGroupModel advancedSettingExpandableListGroupModel = new AdvancedSettingExpandableListGroupModel(null, null, R.string.di_Settings);
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(DI_SETTINGS, R.drawable.adv_select_di_setup, R.string.di_Setup, true));

        return advancedSettingExpandableListGroupModel;
    }


    private AdvancedSettingExpandableListGroupModel createSdCardSettingsList()
    {
        AdvancedSettingExpandableListGroupModel advancedSettingExpandableListGroupModel = new AdvancedSettingExpandableListGroupModel(null, null, R.string.sd_card_settings);
        advancedSettingExpandableListGroupModel.addItem(createAdvancedSettingExpandableListItemModelWithExtendedSwitch(SD_CARD_SETTINGS_OVERWRITE_SD_CARD, R.mipmap.icon_sd_overwrite_01, R.string.txtOverwriteSDCard, false));

        return advancedSettingExpandableListGroupModel;
    }

    private AdvancedSettingExpandableListGroupModel createDeviceSettingsList()
    {
        AdvancedSettingExpandableListGroupModel advancedSettingExpandableListGroupModel = new AdvancedSettingExpandableListGroupModel(null, null, R.string.device_settings);
        advancedSettingExpandableListGroupModel.addItem(createAdvancedSettingExpandableListItemModelWithExtendedButton(DEVICE_SETTINGS_FIRMWARE_UPDATE, R.mipmap.icon_firmwareupdate_01, R.string.sc_firmware_update, false, R.string.sc_check));
        advancedSettingExpandableListGroupModel.addItem(new AdvancedSettingExpandableListItemModel(DEVICE_SETTINGS_DEVICE_INFORMATION, R.drawable.adv_select_device_info, R.string.txtDeviceInfo, true));

        return advancedSettingExpandableListGroupModel;
    }

    /**
     * Tags from the adapter select the action. Plain row taps post a
     * FragmentScAdvancedSettingListEvent, which this class does not subscribe to. Button and
     * switch taps post command events and then wait for a result.
     */
    AdvancedSettingExpandableListAdapter.ItemClickListener advancedSettingExpandableListAdapterItemClickListener = new AdvancedSettingExpandableListAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, Integer item) {
            // A switch on an Integer unboxes it, so a null tag would throw. Tags without a case
            // are only logged.
            switch(item) {
                case BASIC_SETTINGS_ADMIN_PASSWORD:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.ADMIN_PASSWORD);
                    break;

                case BASIC_SETTINGS_DEVICE_SECURITY_CODE:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.DEVICE_SECURITY_CODE);
                    break;

                case BASIC_SETTINGS_WIFI_SETTING:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.WIFI_SETTING);
                    break;

                case BASIC_SETTINGS_CLOUD_SETTING:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.CLOUD_SETTING);
                    break;

                case BASIC_SETTINGS_ENVIRONMENT_MODE:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.ENVIRONMENT_MODE);
                    break;

                case VIDEO_SETTINGS_VIDEO_FRAMERATE:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.VIDEO_FRAMERATE);
                    break;

                case VIDEO_SETTINGS_VIDEO_RESOLUTION:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.VIDEO_RESOLUTION);
                    break;

                case VIDEO_SETTINGS_BRIGHTNESS:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.BRIGHTNESS);
                    break;

                case VIDEO_SETTINGS_RECORD_CYCLE_TIME:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.RECORD_CYCLE_TIME);
                    break;

                case POWER_MANAGEMENT_SETTINGS_POWER_SAVING_TIME:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.POWER_SAVING_TIME);
                    break;

                case DOORBELL_SOUND_SETTINGS_RINGTONE:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.DOORBELL_RINGTONE);
                    break;

                case DOORBELL_SOUND_SETTINGS_VOLUME:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.DOORBELL_VOLUME);
                    break;


                case DI_SETTINGS:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.DI_SETUP);
                    break;

                case DEVICE_SETTINGS_DEVICE_INFORMATION:
                    fragmentScAdvancedSettingListEventBusPost(FragmentScAdvancedSettingListEvent.DEVICE_INFORMATION);
                    break;


                default:
                    Log.v("hsc", "no onItemClick handler = " + item);
                    break;
            }
        }

        @Override
        public void onExtendedItemClick(View view, Integer item, boolean selected) {
            // Each handled case posts its command and then falls through to the waiting dialog
            // below. Unknown tags and the firmware update branch return before reaching it.
            switch(item) {
                case BASIC_SETTINGS_TIME_SETUP:
                    fragmentScAdvancedSettingItemEventBusPost(7, null);
                    break;
                case BASIC_SETTINGS_NOTIFY_ENABLE:
                    fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_NOTIFY_ENABLE, selected);
                    break;

                case BASIC_SETTINGS_ACOUSTIC_ECHO:
                    // No command is posted; only the waiting dialog is shown
                    break;

                case POWER_MANAGEMENT_SETTINGS_DEVICE_BATTERY_SAVING_MODE:
                    // Posts the inverse of the switch state. For example, turning battery saving
                    // on (selected true) requests remote access false.
                    fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_DEVICE_REMOTE_ACCESS, !selected);
                    break;

                case SD_CARD_SETTINGS_OVERWRITE_SD_CARD:
                    fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_OVERWRITE_SD_CARD, selected);
                    break;

                case DEVICE_SETTINGS_FIRMWARE_UPDATE:
                    // The button label decides the action. While it reads the sc_check text, a
                    // remote check is requested. Any other label, which is sc_update after a newer
                    // firmware was found or downloaded, starts the update directly.
                    if(((Button)view).getText().equals(getString(R.string.sc_check))) {
                        fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.CHECK_REMOTE_FIRMWARE_UPDATE_INFO, null);
                    } else {
                        // Returns before the waiting dialog because handleFirmwareUpdate opens its
                        // own progress dialog, or opens nothing when free space is low.
                        handleFirmwareUpdate();
                        return;
                    }
                    break;

                default:
                    Log.v("hsc", "no onExtendedItemClick handler = " + item);
                    return;
            }

            // This waiting dialog is not cancelable and has no timeout here. It stays until a
            // result handler dismisses loadingDialog.
            loadingDialog = new CustomDialog(getActivity());
            View loadingView = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
            TextView timeStamp = (TextView) loadingView.findViewById(R.id.textViewMessage);
            timeStamp.setText(R.string.tips_waiting);

            RotateLoading rotateLoading = (RotateLoading) loadingView.findViewById(R.id.rotateLoading);

            rotateLoading.start();

            loadingDialog.setContentView(loadingView)
                    .setCancelable(false)
                    .show();
        }
    };

    /**
     * Navigation events carry only an int code. They are a different type from command events and
     * are not handled in this class.
     */
    private void fragmentScAdvancedSettingListEventBusPost(int event)
    {
        FragmentScAdvancedSettingListEvent fragmentScAdvancedSettingListEvent = new FragmentScAdvancedSettingListEvent();
        fragmentScAdvancedSettingListEvent.setEvent(event);
        EventBus.getDefault().post(fragmentScAdvancedSettingListEvent);
    }

    /**
     * Wraps a command code and an optional payload (a Boolean switch state, a true/false confirm
     * flag, or null) into one event. This class subscribes to the same type, so while registered
     * its own handler also receives each posted command.
     */
    private void fragmentScAdvancedSettingItemEventBusPost(int event, Object object)
    {
        FragmentScAdvancedSettingCommandEvent fragmentScAdvancedSettingSetItemEvent = new FragmentScAdvancedSettingCommandEvent();
        fragmentScAdvancedSettingSetItemEvent.setEvent(event);
        fragmentScAdvancedSettingSetItemEvent.setObject(object);
        EventBus.getDefault().post(fragmentScAdvancedSettingSetItemEvent);
    }

    /**
     * Scans groups and then items in order, returning the first item whose tag equals the
     * argument, or null if none matches. equals is called on the argument, so tag must not be
     * null.
     */
    private AdvancedSettingExpandableListItemModel findItemByTag(Integer tag)
    {
        for(AdvancedSettingExpandableListGroupModel modelList : advancedSettingExpandableListGroupModelList) {
            int itemSize = modelList.getItemSize();
            for(int i = 0; i < itemSize; i++) {
                if(tag.equals(modelList.getItem(i).getTag())) {
                    return modelList.getItem(i);
                }
            }
        }
        return null;
    }

    /**
     * Refreshes every switch that mirrors device state. The caller must call notifyDataSetChanged
     * afterwards for the views to change.
     */
    private void updateItem(DeviceInfoOV deviceInfoOV)
    {
        updateNotifyEnable(deviceInfoOV);
        updateOverwriteSdCard(deviceInfoOV);
        updateDeviceBatterySavingMode(deviceInfoOV);
    }

    /**
     * findItemByTag returns null when no row carries this tag, and then nothing is set.
     */
    private void updateNotifyEnable(DeviceInfoOV deviceInfoOV)
    {
        AdvancedSettingExpandableListItemModel advancedSettingExpandableListItemModel = findItemByTag(BASIC_SETTINGS_NOTIFY_ENABLE);
        if(advancedSettingExpandableListItemModel != null) {
            advancedSettingExpandableListItemModel.setExtendedSwitchValue(deviceInfoOV.getNotifyEnable());
        }
    }

    private void updateOverwriteSdCard(DeviceInfoOV deviceInfoOV)
    {
        AdvancedSettingExpandableListItemModel advancedSettingExpandableListItemModel = findItemByTag(SD_CARD_SETTINGS_OVERWRITE_SD_CARD);
        if(advancedSettingExpandableListItemModel != null) {
            advancedSettingExpandableListItemModel.setExtendedSwitchValue(deviceInfoOV.getOverwriteSdCard());
        }
    }

    private void updateDeviceBatterySavingMode(DeviceInfoOV deviceInfoOV)
    {
        AdvancedSettingExpandableListItemModel advancedSettingExpandableListItemModel = findItemByTag(POWER_MANAGEMENT_SETTINGS_DEVICE_BATTERY_SAVING_MODE);
        if(advancedSettingExpandableListItemModel != null) {
            // Inverted mapping, so remote access true shows the battery-saving switch off.
            advancedSettingExpandableListItemModel.setExtendedSwitchValue(!deviceInfoOV.getDeviceRemoteAccess());
        }
    }

    /**
     * true sets the label to sc_update and false sets it back to sc_check, the text that
     * onExtendedItemClick compares against.
     */
    private void updateFirmwareUpdate(boolean checkOrUpdate)
    {
        AdvancedSettingExpandableListItemModel advancedSettingExpandableListItemModel = findItemByTag(DEVICE_SETTINGS_FIRMWARE_UPDATE);
        if(advancedSettingExpandableListItemModel != null) {
            if(checkOrUpdate == true) {
                advancedSettingExpandableListItemModel.setExtendedButton(R.string.sc_update);
            } else {
                advancedSettingExpandableListItemModel.setExtendedButton(R.string.sc_check);
            }
        }
    }


    /**
     * Runs on the main thread, which the dialog and adapter calls below need. It dispatches on the
     * command code, then on the response status for firmware and reboot results; codes or statuses
     * without a case are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFragmentScAdvancedSettingItemEvent(FragmentScAdvancedSettingCommandEvent fragmentScAdvancedSettingCommandEvent) {
        switch(fragmentScAdvancedSettingCommandEvent.getEvent()) {
            // Device info received
            case FragmentScAdvancedSettingCommandEvent.GET_DEVICE_INFOMATION_RESULT:
                // Only the first device-information result closes the initial loading dialog and
                // cancels its timeout. Later ones just refresh the rows.
                if (firstFetchSetting == true) {
                    firstFetchSetting = false;
                    if (loadingDialog.isShowing() == true) {
                        loadingDialog.dismiss();
                    }
                    if (timer != null) {
                        timer.cancel();
                    }
                }
                // The payload is cast to DeviceInfoOV. It is kept for handleFirmwareUpdate, and
                // its values are written into the switch models.
                deviceInfo = (DeviceInfoOV) fragmentScAdvancedSettingCommandEvent.getObject();
                updateItem(deviceInfo);
                adapter.notifyDataSetChanged();
                break;

            // Results of setting commands
            case 8:
            case FragmentScAdvancedSettingCommandEvent.SET_NOTIFY_ENABLE_RESULT:
            case FragmentScAdvancedSettingCommandEvent.SET_OVERWRITE_SD_CARD_RESULT:
            case FragmentScAdvancedSettingCommandEvent.SET_DEVICE_REMOTE_ACCESS_RESULT:
                // The waiting dialog from onExtendedItemClick is dismissed on success and failure
                // alike. On failure the item models keep their previous values.
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                // A successful result carries the updated DeviceInfoOV, which replaces deviceInfo
                // and redraws the switches.
                if(fragmentScAdvancedSettingCommandEvent.getResponseStatus() == FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL) {
                    Alert.Companion.showToast(getActivity(), getString(R.string.tips_save7));

                    /*Update UI*/
                    deviceInfo = (DeviceInfoOV) fragmentScAdvancedSettingCommandEvent.getObject();
                    updateItem(deviceInfo);
                    adapter.notifyDataSetChanged();
                }
                break;

            // Device reboot
            case FragmentScAdvancedSettingCommandEvent.BACK_RESULT:
                // Response statuses other than the two reboot ones are ignored.
                switch(fragmentScAdvancedSettingCommandEvent.getResponseStatus()) {
                    // Replaces loadingDialog with a non-cancelable rebooting dialog that stays
                    // until RESULT_SYSTEM_REBOOT_OK arrives.
                    case FragmentScAdvancedSettingCommandEvent.RESULT_SYSTEM_REBOOT:
                        /*Tell user that device will be rebooted*/
                        loadingDialog = new CustomDialog(getActivity());
                        View loadingView = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
                        TextView timeStamp = (TextView) loadingView.findViewById(R.id.textViewMessage);
                        timeStamp.setText(R.string.sc_system_rebooting);

                        RotateLoading rotateLoading = (RotateLoading) loadingView.findViewById(R.id.rotateLoading);

                        rotateLoading.start();

                        loadingDialog.setContentView(loadingView)
                                .setCancelable(false)
                                .show();
                        break;

                    case FragmentScAdvancedSettingCommandEvent.RESULT_SYSTEM_REBOOT_OK:
                        if(loadingDialog != null)
                            loadingDialog.dismiss();
                        break;
                }
                break;

            // Switches the firmware button between check and update
            case FragmentScAdvancedSettingCommandEvent.GET_LOCAL_FIRMWARE_UPDATE_INFO_RESULT:
                // Sets the firmware button label from the local check posted in firstFetchSetting.
                // No dialog was opened for it, so none is dismissed.
                switch(fragmentScAdvancedSettingCommandEvent.getResponseStatus()) {
                    case FragmentScAdvancedSettingCommandEvent.RESULT_NOT_EXIST_NEWER_FIRMWARE:
                        updateFirmwareUpdate(false);
                        adapter.notifyDataSetChanged();
                        break;

                    case FragmentScAdvancedSettingCommandEvent.RESULT_HAS_NEWER_FIRMWARE:
                        updateFirmwareUpdate(true);
                        adapter.notifyDataSetChanged();
                        break;
                }
                break;

            // Firmware update check result
            case FragmentScAdvancedSettingCommandEvent.CHECK_REMOTE_FIRMWARE_UPDATE_INFO_RESULT:
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // The waiting dialog from the check tap is closed first, then the outcome is
                // reported. Only a newer firmware leads on, to the download prompt.
                switch(fragmentScAdvancedSettingCommandEvent.getResponseStatus()) {
                    case FragmentScAdvancedSettingCommandEvent.RESULT_NOT_EXIST_NEWER_FIRMWARE:
                        /*Tell user that current firmware is latest. No need to update.*/
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_latest_update_have_been_installed));
                        break;

                    case FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_CHECK_REMOTE_FIRMWARE_UPDATE_INFO:
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_check_for_updtaes_fail));
                        break;

                    case FragmentScAdvancedSettingCommandEvent.RESULT_NOT_ENOUGH_STORAGE:
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_check_for_not_enough_space));
                        break;

                    case FragmentScAdvancedSettingCommandEvent.RESULT_HAS_NEWER_FIRMWARE:
                        // The payload is the version text, cast to String and shown in the
                        // download prompt.
                        String version = (String)fragmentScAdvancedSettingCommandEvent.getObject();
                        showDownloadImageAlertDialog(version);
                        break;
                }
                break;

            // Firmware download progress
            case FragmentScAdvancedSettingCommandEvent.DOWNLOAD_REMOTE_FIRMWARE_RESULT:
                switch(fragmentScAdvancedSettingCommandEvent.getResponseStatus()) {
                    // When the download finishes, the button becomes Update so a later tap skips
                    // the check. The progress dialog then closes and the update prompt opens.
                    case FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL:
                        updateFirmwareUpdate(true);
                        adapter.notifyDataSetChanged();
                        if(progressCustomDialog != null) {
                            progressCustomDialog.dismiss();
                        }
                        showUpdateImageAlertDialog();
                        break;

                    // The payload is cast to Integer and passed to the progress bar as the
                    // percentage.
                    case FragmentScAdvancedSettingCommandEvent.RESULT_DOWNLOAD_REMOTE_FIRMWARE_PROGRESS_UPDATE:
                        if(progressCustomDialog != null) {
                            progressCustomDialog.setProgressBarPercentage((Integer)(fragmentScAdvancedSettingCommandEvent.getObject()));
                        }
                        break;

                    case FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_DOWNLOAD_REMOTE_FIRMWARE:
                        if(progressCustomDialog != null) {
                            progressCustomDialog.dismiss();
                        }
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_download_updtaes_fail));
                        break;

                    // A stop confirmation only closes the progress dialog, with no toast.
                    case FragmentScAdvancedSettingCommandEvent.RESULT_DOWNLOAD_REMOTE_FIRMWARE_STOP_OK:
                        if(progressCustomDialog != null) {
                            progressCustomDialog.dismiss();
                        }
                        break;
                }
                break;

            // Firmware update progress
            case FragmentScAdvancedSettingCommandEvent.UPDATE_FIRMWARE_RESULT:
                switch(fragmentScAdvancedSettingCommandEvent.getResponseStatus()) {
                    case FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL:
                        if(progressCustomDialog != null) {
                            progressCustomDialog.dismiss();
                        }
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_update_firmware_success));
                        // After a successful update, a 2000 ms countdown posts BACK. The reboot
                        // statuses of the BACK result are handled in the BACK_RESULT case above.
                        new CountDownTimer(2000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.BACK, null);

                            }
                        }.start();
                        break;

                    case FragmentScAdvancedSettingCommandEvent.RESULT_UPDATE_FIRMWARE_PROGRESS_UPDATE:
                        if(progressCustomDialog != null) {
                            progressCustomDialog.setProgressBarPercentage((Integer)(fragmentScAdvancedSettingCommandEvent.getObject()));
                        }
                        break;

                    case FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_UPDATE_FIRMWARE:
                        if(progressCustomDialog != null) {
                            progressCustomDialog.dismiss();
                        }
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_firmware_update_fail));
                        break;
                }
                break;
        }
    }

    /**
     * OK in the download prompt opens a non-cancelable progress dialog at 0 before posting
     * DOWNLOAD_REMOTE_FIRMWARE with true. Opening it first gives progress events a dialog to
     * update.
     */
    private View.OnClickListener downloadImageAlertDialogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            progressCustomDialog = new CustomDialog(getActivity())
                    .initProgressBar(R.string.tips_downloading_updates, 0)
                    .setCancelable(false)
                    .show();
            fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.DOWNLOAD_REMOTE_FIRMWARE, true);
        }
    };

    /**
     * Non-cancelable prompt: Cancel posts the download command with false, and OK runs
     * downloadImageAlertDialogOnClickListener.
     */
    private void showDownloadImageAlertDialog(String version) {
        CustomDialog customDialog = new CustomDialog(getActivity());
        // Formats the version into the localized message using the default locale.
        customDialog.setContentText(String.format(Locale.getDefault(), getActivity().getString(R.string.new_firmware_available_download), version));
        customDialog.setCancelable(false);
        customDialog.setLeftButton(getActivity().getResources().getString(R.string.btn_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.DOWNLOAD_REMOTE_FIRMWARE, false);
            }
        });
        customDialog.setRightButton(getActivity().getResources().getString(R.string.btn_ok), downloadImageAlertDialogOnClickListener);

        customDialog.show();
    }

    /**
     * Shown after a completed download. Cancel posts UPDATE_FIRMWARE with false and leaves the
     * button on Update, while OK goes through handleFirmwareUpdate and its free-space check.
     */
    private void showUpdateImageAlertDialog() {
        CustomDialog customDialog = new CustomDialog(getActivity());
        customDialog.setContentText(getActivity().getResources().getString(R.string.sc_update_firmware));
        customDialog.setCancelable(false);
        customDialog.setLeftButton(getActivity().getResources().getString(R.string.btn_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.UPDATE_FIRMWARE, false);
            }
        });
        customDialog.setRightButton(getActivity().getResources().getString(R.string.btn_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleFirmwareUpdate();
                    }
                });

        customDialog.show();
    }

    /**
     * Called from the update prompt's OK button and from a button tap while the label reads
     * Update.
     */
    private void handleFirmwareUpdate()
    {
        Log.v("hsc", "update firmware");
        // The free-space check uses deviceInfo when a device-info event (6) or a successful setting
        // result has set it. With under 10 MB free on the SD card it returns silently, with no
        // dialog and no command posted.
        if(deviceInfo != null && deviceInfo.getSdCardFreeSizeInMB() < 10) {
            return;
        }
        // Closes any earlier progress dialog, such as one left from the download, before opening
        // the update dialog at 0 and posting UPDATE_FIRMWARE with true.
        if(progressCustomDialog != null) {
            progressCustomDialog.dismiss();
        }
        progressCustomDialog = new CustomDialog(getActivity())
                .initProgressBar(R.string.sc_firmware_updating, 0)
                .setCancelable(false)
                .show();
        fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.UPDATE_FIRMWARE, true);
    }
}
