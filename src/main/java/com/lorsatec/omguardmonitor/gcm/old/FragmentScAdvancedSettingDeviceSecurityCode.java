/*
 * Lets the user change the device security code from a panel shown inside the advanced-settings
 * container. When its view is built it posts a title event so the container's header shows this
 * panel's name, and it wires show/hide toggles for the new and confirm fields. Save posts a
 * command event carrying the three typed strings and opens a non-cancelable waiting dialog. The
 * main-thread subscriber for the matching result event closes that dialog and picks a toast from
 * the response status. The reply arrives as a separate event on the default EventBus.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.omguardmonitor.gcm.view.Alert;
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog;
import com.victor.loading.rotate.RotateLoading;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentScAdvancedSettingDeviceSecurityCode extends Fragment {

    private EditText editTextOldPassword;
    private EditText editTextNewPassword;
    private EditText editTextConfirmPassword;
    /**
     * Created anew on each Save press and dismissed by the result handler; it is null until the
     * first Save in this instance.
     */
    private CustomDialog loadingDialog;


    public static FragmentScAdvancedSettingDeviceSecurityCode newInstance() {

        return new FragmentScAdvancedSettingDeviceSecurityCode();
    }

    public FragmentScAdvancedSettingDeviceSecurityCode() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three label texts in this layout are overwritten in initViews with the
        // device-password strings.
        View view = inflater.inflate(R.layout.fragment_sc_advanced_setting_admin_and_security_code, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered until onDestroy, so a response posted while this panel is paused still
        // reaches the handler below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posts the title first, then binds the fields; only the new and confirm fields get a
     * show/hide button.
     */
    private void initViews(View view){
        initTitleBar(view);
        editTextOldPassword = view.findViewById(R.id.editTextOldPassword);
        editTextNewPassword = view.findViewById(R.id.editTextNewPassword);
        editTextConfirmPassword = view.findViewById(R.id.editTextConfirmPassword);
        view.findViewById(R.id.btnShowNewPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchInputType(editTextNewPassword, view);
            }
        });
        view.findViewById(R.id.btnShowConfirmPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchInputType(editTextConfirmPassword, view);
            }
        });
        ((TextView)view.findViewById(R.id.textViewOldPassword)).setText(getString(R.string.txtDeviceOldPassword));
        ((TextView)view.findViewById(R.id.textViewNewPassword)).setText(R.string.txtDeviceNewPassword);
        ((TextView)view.findViewById(R.id.textViewConfirmPassword)).setText(R.string.txtDeviceConfirmPassword);
        ((Button)view.findViewById(R.id.btnSave)).setOnClickListener(btnSaveOnClickListener);
    }

    /**
     * Toggles one field between masked and visible text and marks the button activated while the
     * text is visible, so a state-list drawable can show the current state.
     */
    private void switchInputType(EditText editText, View v){
        // The input-type constants are separate bit flags, so adding them gives the same value as
        // OR-ing. Only CLASS_TEXT plus VARIATION_VISIBLE_PASSWORD counts as visible; any other
        // type, including the field's starting one, is switched to visible.
        if (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_CLASS_TEXT){
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
            v.setActivated(false);
        }else {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_CLASS_TEXT);
            v.setActivated(true);
        }

        // setFilters replaces the field's whole filter list with these two: a character whitelist
        // and a maximum length read from resources.
        editText.setFilters(new InputFilter[] {
                new InputFilter() {
                    // Checks each inserted character against the allowed-character string from
                    // resources. One miss rejects the whole insertion by returning the empty
                    // string; null keeps the input unchanged. Deletions have start equal to end,
                    // so they always pass. Example: if the allowed set held only letters and
                    // digits, pasting "ab1" goes in but pasting "ab!" inserts nothing.
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        String pattern = getText(R.string.rule_admin_password).toString();
                        char[] letters = pattern.toCharArray(); //拆成字元
                        for(int i =start;i < end;i++) {
                            String text = new String(letters);
                            if (!text.contains(String.valueOf(source.charAt(i))))
                                return "";
                        }
                        return null;
                    }
                },
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.rule_password_length_max))
        });
        // Changing the input type can move the cursor, so it is put back at the end of the current
        // text.
        editText.setSelection(editText.getText().length());
    }

    /**
     * The payload is a string resource id; the container casts it back to int to set its header.
     */
    private void initTitleBar(View view){
        FragmentScAdvancedSettingListEvent fragmentScAdvancedSettingListEvent = new FragmentScAdvancedSettingListEvent();
        fragmentScAdvancedSettingListEvent.setEvent(FragmentScAdvancedSettingListEvent.SET_TITLE_TEXT);
        fragmentScAdvancedSettingListEvent.setObject(R.string.txtDevPasswd);
        EventBus.getDefault().post(fragmentScAdvancedSettingListEvent);
    }

    /**
     * Sends the request before showing the dialog. No comparison or emptiness check is made here;
     * mismatched or empty fields are reported back through the result statuses handled below.
     */
    private View.OnClickListener btnSaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 送命令試著改裝置密碼
            fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_DEVICE_SECURITY_CODE,
                    new SetSecurityCodeOrAdminPassword(editTextOldPassword.getText().toString(),
                            editTextNewPassword.getText().toString(), editTextConfirmPassword.getText().toString()));
            loadingDialog = new CustomDialog(getActivity());
            View loadingView = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
            ((TextView)loadingView.findViewById(R.id.textViewMessage)).setText(R.string.tips_waiting);
            ((RotateLoading)loadingView.findViewById(R.id.rotateLoading)).start();
            loadingDialog.setContentView(loadingView).setCancelable(false).show();
        }
    };

    /**
     * Replies come back as the same event class with a different code, which is why the subscriber
     * below filters by code.
     */
    private void fragmentScAdvancedSettingItemEventBusPost(int event, Object object){

        FragmentScAdvancedSettingCommandEvent fragmentScAdvancedSettingCommandEvent =
                new FragmentScAdvancedSettingCommandEvent();
        fragmentScAdvancedSettingCommandEvent.setEvent(event);
        fragmentScAdvancedSettingCommandEvent.setObject(object);
        EventBus.getDefault().post(fragmentScAdvancedSettingCommandEvent);
    }

    /**
     * Runs on the main thread because it touches dialogs and toasts. Every command event reaches
     * it, including this panel's own SET_DEVICE_SECURITY_CODE request, so the early return keeps
     * that post from closing the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFragmentScAdvancedSettingItemEvent(FragmentScAdvancedSettingCommandEvent event) {

        // 只處理改密碼的回應
        if (event.getEvent() != FragmentScAdvancedSettingCommandEvent.SET_DEVICE_SECURITY_CODE_RESULT) {
            return;
        }
        // Null when a result arrives before any Save press in this instance.
        if(loadingDialog != null)
            loadingDialog.dismiss();

        int responseStatus = event.getResponseStatus();

        // A status with no case here still closes the dialog but shows no message.
        switch (responseStatus){
            // 設定成功
            case FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL:
                Alert.Companion.showToast(getActivity(), getString(R.string.tips_save7));
                break;
            // 設定失敗
            case FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_SET_DEVICE_SECURITY_CODE:
                Alert.Companion.showToast(getActivity(), getString(R.string.tips_fail_set_password));
                break;
            // 新密碼與預設相同
            case FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_SAME_DEFAULT:
                Alert.Companion.showToast(getActivity(), getString(R.string.tips_new_passwords_the_same_as_default));
                break;
            // 新密碼不一致
            case FragmentScAdvancedSettingCommandEvent.RESULT_NEW_PASSWORD_DO_NOT_MATCH:
                Alert.Companion.showToast(getActivity(), getString(R.string.tips_new_passwords_do_not_match));
                break;
            // 欄位未填
            case FragmentScAdvancedSettingCommandEvent.RESULT_ALL_COLUMNS_NEED_TO_BE_FILLED:
                Alert.Companion.showToast(getActivity(), getString(R.string.tips_all_columns_need_to_be_filled));
                break;
        }
    }

}
