/*
 * Shows one advanced setting as a single-choice list, pre-selects the device's current value, and
 * sends the chosen row index as a command when Save is pressed. The setting item code drives four
 * parallel lookups: the header title, the string array of choices, the command code to post and
 * the result code to wait for. Clicking a row only moves the selection. Save posts the command and
 * opens a waiting dialog, and the main-thread subscriber closes it when the matching result
 * arrives, showing a toast only on success. Results are received only while the fragment is
 * resumed.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.omguardmonitor.gcm.view.Alert;
import com.lorsatec.omguardmonitor.gcm.view.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentScAdvancedSettingSingleChoice extends Fragment {
    // 進階設定項目
    public static final int VIDEO_SETTINGS_ENVIRONMENT_MODE = 49;
    // 進階設定項目
    public static final int VIDEO_SETTINGS_VIDEO_FRAMERATE = 50;
    // 進階設定項目
    public static final int VIDEO_SETTINGS_VIDEO_RESOLUTION = 51;
    // 進階設定項目
    public static final int VIDEO_SETTINGS_BRIGHTNESS = 52;
    // 進階設定項目
    public static final int VIDEO_SETTINGS_RECORD_CYCLE_TIME = 53;
    // 進階設定項目
    public static final int POWER_MANAGEMENT_SETTINGS_POWER_SAVING_TIME = 65;
    // 鈴聲
    public static final int DOORBELL_SOUND_SETTINGS_RINGTONE = 81;
    // 音量
    public static final int DOORBELL_SOUND_SETTINGS_VOLUME = 82;
    /**
     * These are static, so every instance reads the values from the latest newInstance call. They
     * are also kept in the fragment arguments and restored when the view is created.
     */
    private static int settingItem;
    /**
     * Used directly as the row to pre-select, so the device value the container passes in must
     * equal the row's index in the choice array.
     */
    private static int selectedPosition;

    /**
     * Holds the current choice; Save reads it from here, not from the ListView's own checked
     * state.
     */
    private SingleChoiceArrayAdapter adapter;
    /**
     * Created on each Save press; null until then, which the result handler checks before
     * dismissing.
     */
    private LoadingDialog loadingDialog;


    /**
     * Writes both the statics and the arguments. For brightness with current value 2,
     * newInstance(52, 2) stores item 52 and position 2 in both places.
     */
    public static FragmentScAdvancedSettingSingleChoice newInstance(int item, int selectedIndex) {
        settingItem = item;
        selectedPosition = selectedIndex;
        FragmentScAdvancedSettingSingleChoice fragment = new FragmentScAdvancedSettingSingleChoice();
        Bundle args = new Bundle();
        args.putInt("settingItem", item);
        args.putInt("selectedIndex", selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentScAdvancedSettingSingleChoice() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sc_advanced_setting_single_choice, container, false);
        // Arguments take priority, so a recreated fragment shows its own item even if a later
        // newInstance call has changed the statics. A missing key reads as 0.
        if (getArguments() != null) {
            settingItem = getArguments().getInt("settingItem");
            selectedPosition = getArguments().getInt("selectedIndex");
        }
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The title is posted first. An item outside the eight known codes then fails in
     * initListViewContent, because resource id -1 makes getStringArray throw
     * Resources.NotFoundException.
     */
    private void initViews(View view){
        initTitleBar(view);
        initListViewContent(view);
        ((Button)view.findViewById(R.id.btnSave)).setOnClickListener(btnSaveOnClickListener);
    }

    private void initTitleBar(View view){
        FragmentScAdvancedSettingListEvent fragmentScAdvancedSettingListEvent = new FragmentScAdvancedSettingListEvent();
        fragmentScAdvancedSettingListEvent.setEvent(FragmentScAdvancedSettingListEvent.SET_TITLE_TEXT);
        fragmentScAdvancedSettingListEvent.setObject(getTitleId(settingItem));
        EventBus.getDefault().post(fragmentScAdvancedSettingListEvent);
    }

    private void initListViewContent(View view){
        // The array's order defines the row indices: row 0 is the first string, and that index is
        // what Save sends.
        String[] contents = getActivity().getResources().getStringArray(getStringArrayId(settingItem));
        adapter = new SingleChoiceArrayAdapter(getActivity(), R.layout.sc_advanced_setting_operate_zone_list_single_choice_item, R.id.textViewInfo, contents);
        adapter.setSelectedPosition(selectedPosition);
        ListView listViewContent = view.findViewById(R.id.listViewContent);
        listViewContent.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listViewContent.setAdapter(adapter);
        listViewContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only moves the adapter's marker and redraws; nothing is sent until Save.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posts the command before opening the dialog. The payload is the selected row as a boxed
     * Integer; with item 52 and row 3 selected, it posts SET_BRIGHTNESS with 3.
     */
    private View.OnClickListener btnSaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 獲取指定設定命令值, 送命令
            fragmentScAdvancedSettingItemEventBusPost(getCommandEvent(settingItem),
                    adapter.getSelectedPosition());
            loadingDialog = new LoadingDialog(getActivity(), getString(R.string.tips_waiting));
            loadingDialog.show();
        }
    };

    /**
     * When posting from the main thread, EventBus calls MAIN subscribers at once, before this
     * method returns.
     */
    private void fragmentScAdvancedSettingItemEventBusPost(int event, Object object){

        FragmentScAdvancedSettingCommandEvent fragmentScAdvancedSettingCommandEvent =
                new FragmentScAdvancedSettingCommandEvent();
        fragmentScAdvancedSettingCommandEvent.setEvent(event);
        fragmentScAdvancedSettingCommandEvent.setObject(object);
        EventBus.getDefault().post(fragmentScAdvancedSettingCommandEvent);
    }

    /**
     * Every command event on the bus reaches this method, including this panel's own request, so
     * it filters by the result code for the current item. For brightness that code is
     * SET_BRIGHTNESS_RESULT.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFragmentScAdvancedSettingItemEvent(FragmentScAdvancedSettingCommandEvent event) {

        if (event.getEvent() != getCommandResponseEvent(settingItem)){
            return;
        }
        if(loadingDialog != null)
            loadingDialog.dismiss();

        int responseStatus = event.getResponseStatus();

        // Only success shows a message; any other status just closes the dialog.
        switch (responseStatus){
            default:
                break;
            // 設定成功
            case FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL:
                Alert.Companion.showToast(getActivity(), getString(R.string.tips_save7));
                break;
        }
    }

    /**
     * The four lookups must stay in step: a new setting item needs a case in each, or it gets -1,
     * which is neither a valid resource id nor a mapped command.
     */
    private int getTitleId(int settingItem){
        switch (settingItem){
            case VIDEO_SETTINGS_ENVIRONMENT_MODE: return R.string.sc_environment_mode;
            case VIDEO_SETTINGS_VIDEO_FRAMERATE: return R.string.video_framerate;
            case VIDEO_SETTINGS_VIDEO_RESOLUTION: return R.string.video_resolution;
            case VIDEO_SETTINGS_BRIGHTNESS: return R.string.brightness;
            case VIDEO_SETTINGS_RECORD_CYCLE_TIME: return R.string.record_cycle_time;
            case POWER_MANAGEMENT_SETTINGS_POWER_SAVING_TIME: return R.string.sc_power_saving;
            case DOORBELL_SOUND_SETTINGS_RINGTONE: return R.string.sc_ringtone_setting;
            case DOORBELL_SOUND_SETTINGS_VOLUME: return R.string.sc_volume_setting;
            default : return -1;
        }
    }

    /**
     * Supplies each item's choices; on -1 the getStringArray call in initListViewContent throws.
     */
    private int getStringArrayId(int settingItem){
        switch (settingItem){
            case VIDEO_SETTINGS_ENVIRONMENT_MODE: return R.array.sc_environment_mode;
            case VIDEO_SETTINGS_VIDEO_FRAMERATE: return R.array.sc_framerate;
            case VIDEO_SETTINGS_VIDEO_RESOLUTION: return R.array.sc_resolution;
            case VIDEO_SETTINGS_BRIGHTNESS: return R.array.sc_video_brightness;
            case VIDEO_SETTINGS_RECORD_CYCLE_TIME: return R.array.sc_reccycle;
            case POWER_MANAGEMENT_SETTINGS_POWER_SAVING_TIME: return R.array.sc_powersaving_time;
            case DOORBELL_SOUND_SETTINGS_RINGTONE: return R.array.sc_ringtone;
            case DOORBELL_SOUND_SETTINGS_VOLUME: return R.array.sc_volume;
            default : return -1;
        }
    }


    // 設定項目對應的設定命令
    private int getCommandEvent(int settingItem){
        switch (settingItem){
            case VIDEO_SETTINGS_ENVIRONMENT_MODE: return FragmentScAdvancedSettingCommandEvent.SET_ENVIRONMENT_MODE;
            case VIDEO_SETTINGS_VIDEO_FRAMERATE: return FragmentScAdvancedSettingCommandEvent.SET_VIDEO_FRAMERATE;
            case VIDEO_SETTINGS_VIDEO_RESOLUTION: return FragmentScAdvancedSettingCommandEvent.SET_VIDEO_RESOLUTION;
            case VIDEO_SETTINGS_BRIGHTNESS: return FragmentScAdvancedSettingCommandEvent.SET_BRIGHTNESS;
            case VIDEO_SETTINGS_RECORD_CYCLE_TIME: return FragmentScAdvancedSettingCommandEvent.SET_RECORD_CYCLE_TIME;
            case POWER_MANAGEMENT_SETTINGS_POWER_SAVING_TIME: return FragmentScAdvancedSettingCommandEvent.SET_POWER_SAVING_TIME;
            case DOORBELL_SOUND_SETTINGS_RINGTONE: return FragmentScAdvancedSettingCommandEvent.SET_DOORBELL_RINGTONE;
            case DOORBELL_SOUND_SETTINGS_VOLUME: return FragmentScAdvancedSettingCommandEvent.SET_DOORBELL_VOLUME;
            default : return -1;
        }
    }

    // 設定項目對應的回應事件
    private int getCommandResponseEvent(int settingItem){
        // Must pair with getCommandEvent case by case, since the subscriber ignores every result
        // code except the one returned here.
        switch (settingItem){
            case VIDEO_SETTINGS_ENVIRONMENT_MODE: return FragmentScAdvancedSettingCommandEvent.SET_ENVIRONMENT_MODE_RESULT;
            case VIDEO_SETTINGS_VIDEO_FRAMERATE: return FragmentScAdvancedSettingCommandEvent.SET_VIDEO_FRAMERATE_RESULT;
            case VIDEO_SETTINGS_VIDEO_RESOLUTION: return FragmentScAdvancedSettingCommandEvent.SET_VIDEO_RESOLUTION_RESULT;
            case VIDEO_SETTINGS_BRIGHTNESS: return FragmentScAdvancedSettingCommandEvent.SET_BRIGHTNESS_RESULT;
            case VIDEO_SETTINGS_RECORD_CYCLE_TIME: return FragmentScAdvancedSettingCommandEvent.SET_RECORD_CYCLE_TIME_RESULT;
            case POWER_MANAGEMENT_SETTINGS_POWER_SAVING_TIME: return FragmentScAdvancedSettingCommandEvent.SET_POWER_SAVING_TIME_RESULT;
            case DOORBELL_SOUND_SETTINGS_RINGTONE: return FragmentScAdvancedSettingCommandEvent.SET_DOORBELL_RINGTONE_RESULT;
            case DOORBELL_SOUND_SETTINGS_VOLUME: return FragmentScAdvancedSettingCommandEvent.SET_DOORBELL_VOLUME_RESULT;
            default : return -1;
        }
    }
}
