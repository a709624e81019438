/*
 * Shows an editable Wi-Fi name and password filled in from the device info passed to newInstance,
 * and lets the user search for networks, show or hide the password, and save. The fragment talks
 * to the rest of the program only through EventBus. Its view setup posts a title event, and its
 * buttons post SCAN_WIFI or SET_WIFI command events and then show a loading dialog that cannot be
 * cancelled. The subscriber receives SCAN_WIFI_RESULT or SET_WIFI_RESULT on the main thread,
 * closes that dialog, and then shows a network picker or a toast. newInstance must run before the
 * view is created, because initViews reads the static device info.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.omguardmonitor.gcm.view.Alert;
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentScAdvancedSettingWiFiSetting extends Fragment {

    /**
     * Static, so every instance shares it and the most recent newInstance call wins; initViews
     * dereferences it, so it must be non-null by then.
     */
    private static DeviceInfoOV deviceInfo;

    private EditText editTextNetwork;
    private EditText editTextPassword;
    private ImageButton btnShowPassword;
    /**
     * Set by both click handlers and dismissed by the subscriber. Each click creates a new dialog,
     * so this field holds only the most recently shown one.
     */
    private CustomDialog loadingDialog;

    /**
     * Stores the device info in the static field rather than in fragment arguments, then returns a
     * fresh fragment with no arguments.
     */
    public static FragmentScAdvancedSettingWiFiSetting newInstance(DeviceInfoOV deviceInfo) {
        FragmentScAdvancedSettingWiFiSetting.deviceInfo = deviceInfo;
        return new FragmentScAdvancedSettingWiFiSetting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sc_advanced_setting_wifi_setting, container, false);

        initViews(rootView);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate and unregistering in onDestroy keeps the calls paired. Replies 44
        // and 14 reach this fragment while it exists, paused or not.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View rootView) {

        initTitleBar(rootView);

        editTextNetwork = (EditText) rootView.findViewById(R.id.editTextNetwork);
        editTextNetwork.setText(deviceInfo.getWifiSsid());
        editTextPassword = (EditText) rootView.findViewById(R.id.editTextPassword);
        editTextPassword.setText(deviceInfo.getWifiPassword());
        // Filters run in array order: the character filter first, then the length cap, whose
        // maximum comes from an integer resource.
        editTextPassword.setFilters(new InputFilter[]{
                wifiPasswordFilter,
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.rule_wifi_password_length_max))});

        ImageButton btnSearchWifi = (ImageButton) rootView.findViewById(R.id.btnSearchWifi);
        btnSearchWifi.setOnClickListener(btnSearchWifiOnClickListener);
        btnShowPassword = (ImageButton) rootView.findViewById(R.id.btnShowPassword);
        btnShowPassword.setOnClickListener(btnShowPasswordOnClickListener);

        Button btnSave = (Button) rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(btnSaveOnClickListener);
    }

    /**
     * Posts a SET_TITLE_TEXT list event whose payload is the boxed resource id of the title
     * string, not the text itself.
     */
    private void initTitleBar(View rootView) {
        FragmentScAdvancedSettingListEvent fragmentEvent = new FragmentScAdvancedSettingListEvent();
        fragmentEvent.setEvent(FragmentScAdvancedSettingListEvent.SET_TITLE_TEXT);
        fragmentEvent.setObject(R.string.txtWiFiSetting);
        EventBus.getDefault().post(fragmentEvent);
    }

    /**
     * Posts SCAN_WIFI with no payload. The dialog it opens can only be closed when a
     * SCAN_WIFI_RESULT event reaches the subscriber.
     */
    private View.OnClickListener btnSearchWifiOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SCAN_WIFI,  null);
            loadingDialog = new CustomDialog(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_loading, null);
            TextView textViewMessage = (TextView) dialogLayout.findViewById(R.id.textViewMessage);
            textViewMessage.setText(R.string.searching);
            RotateLoading rotateLoading = (RotateLoading) dialogLayout.findViewById(R.id.rotateLoading);
            rotateLoading.start();
            loadingDialog.setContentView(dialogLayout)
                    .setCancelable(false).show();
        }
    };

    private View.OnClickListener btnShowPasswordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the exact visible-password combination counts as shown. Any other input type,
            // including whatever the layout sets at first, counts as hidden, so the first tap
            // reveals the password and activates the button.
            if (editTextPassword.getInputType() ==
                    (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                btnShowPassword.setActivated(false);
            } else {
                editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                btnShowPassword.setActivated(true);
            }

            // This code installs the character filter and the length limit again when visibility
            // is toggled. They are first installed when the views are created, after the device's
            // own password is shown.
            editTextPassword.setFilters(new InputFilter[]{
                    wifiPasswordFilter,
                    new InputFilter.LengthFilter(getResources().getInteger(R.integer.rule_wifi_password_length_max))});

            // Move the cursor to the end of the text
            editTextPassword.setSelection(editTextPassword.getText().length());
        }
    };

    // Rejects input containing characters outside the allowed password character set
    private InputFilter wifiPasswordFilter = new InputFilter() {

        // Checks each character in source[start, end) against the allowed-character string
        // resource. Returning "" drops the whole insertion, and null keeps it unchanged. For
        // example, pasting "ab#" when '#' is not allowed inserts nothing at all, not "ab". For a
        // deletion, start equals end, so the loop never runs and the edit passes.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // The allowed set is read from resources again on every keystroke. An empty resource
            // string would reject every insertion.
            char[] ch = getText(R.string.rule_wifi_password).toString().toCharArray();
            for (int i = start; i < end; i++) {
                String ssource = String.valueOf(source.charAt(i));
                if (!new String(ch).contains(ssource)) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Sends the current field texts as a WifiSsidAndPassword with SET_WIFI. Apart from the input
     * filters, nothing is checked here; an empty SSID or password is sent as-is.
     */
    private View.OnClickListener btnSaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_WIFI,
                    new WifiSsidAndPassword(
                            editTextNetwork.getText().toString(),
                            editTextPassword.getText().toString()));
            loadingDialog = new CustomDialog(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_loading, null);
            TextView textViewMessage = (TextView) dialogLayout.findViewById(R.id.textViewMessage);
            textViewMessage.setText(R.string.tips_waiting);
            RotateLoading rotateLoading = (RotateLoading) dialogLayout.findViewById(R.id.rotateLoading);
            rotateLoading.start();
            loadingDialog.setContentView(dialogLayout)
                    .setCancelable(false).show();
        }
    };

    /**
     * Wraps a command code and an optional payload in a command event. The same event class also
     * carries the replies handled below.
     */
    private void fragmentScAdvancedSettingItemEventBusPost(int command, Object object) {
        FragmentScAdvancedSettingCommandEvent event = new FragmentScAdvancedSettingCommandEvent();
        event.setEvent(command);
        event.setObject(object);
        EventBus.getDefault().post(event);
    }

    /**
     * Gets every FragmentScAdvancedSettingCommandEvent, including the SCAN_WIFI and SET_WIFI posts
     * this fragment makes itself. Those match neither branch and are ignored. In both result
     * branches the dialog is dismissed before the status is checked, so on failure the dialog
     * simply closes and nothing else is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFragmentScAdvancedSettingItemEvent(FragmentScAdvancedSettingCommandEvent event) {
        if (event.getEvent() == FragmentScAdvancedSettingCommandEvent.SCAN_WIFI_RESULT) {
            if (null != loadingDialog) {
                loadingDialog.dismiss();
            }
            if(event.getResponseStatus() == FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL) {
                // Unchecked cast: on success the payload must be an ArrayList of SSID strings, or
                // this throws ClassCastException.
                ArrayList<String> availableWifiArray = (ArrayList<String>) event.getObject();
                showSearchResult(availableWifiArray);
            }
        }else if(event.getEvent() == FragmentScAdvancedSettingCommandEvent.SET_WIFI_RESULT) {
            if (null != loadingDialog) {
                loadingDialog.dismiss();
            }
            if(event.getResponseStatus() == FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL) {
                Alert.Companion.showToast(getActivity(), getString(R.string.tips_save7));
            }
        }
    }

    /**
     * Builds the picker in code: a themed LinearLayout holding a white ListView with 1-pixel
     * dividers, shown in a CustomDialog that has only a cancel button. Tapping a row copies that
     * SSID into the network field and closes the dialog.
     */
    private void showSearchResult(final ArrayList<String> availableWifiArray) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.CustomListView);
        LinearLayout linearLayout = new LinearLayout(ctw);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(getActivity());
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.listDividerColor)));
        listView.setDividerHeight(1);
        // The subclass only restyles each default row's text1 view, to 24 scaled pixels and the
        // subText colour. Items and recycling stay with ArrayAdapter.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, availableWifiArray){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return body(position, convertView, parent);
            }

            private View body(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextSize(24);
                textView.setTextColor(getResources().getColor(R.color.subText));
                return view;
            }
        });
        linearLayout.addView(listView);
        // A null listener on the cancel button; what it does on tap depends on CustomDialog.
        final CustomDialog dialog = new CustomDialog(getActivity())
                .setContentView(linearLayout)
                .setLeftButton(getActivity().getText(R.string.btn_cancel).toString(), null)
                .show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedWifi = availableWifiArray.get(position);
                // The password is cleared only when a different network is picked. Picking the
                // network already shown keeps the typed password.
                if(!selectedWifi.equals(editTextNetwork.getText().toString())) {
                    editTextNetwork.setText(selectedWifi);
                    editTextPassword.setText("");
                }
                dialog.dismiss();
            }
        });

    }
}
