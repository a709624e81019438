/*
 * Screen for changing the admin password, with three text fields, show/hide toggles on the new and
 * confirm fields, and a save button. Saving posts a SET_ADMIN_PASSWORD command event over EventBus
 * with the three strings and shows a waiting dialog that cannot be cancelled. A
 * SET_ADMIN_PASSWORD_RESULT event posted back then dismisses the dialog, and its response status
 * picks a toast. Creating the view also posts a title event, and the EventBus subscription runs
 * from onCreate to onDestroy.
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
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.omguardmonitor.gcm.view.Alert;
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog;
import com.victor.loading.rotate.RotateLoading;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentScAdvancedSettingAdminPassword extends Fragment {

    private EditText editTextOldPassword;
    private EditText editTextNewPassword;
    private EditText editTextConfirmPassword;
    private CustomDialog loadingDialog;

    public FragmentScAdvancedSettingAdminPassword() {
    }

    public static FragmentScAdvancedSettingAdminPassword newInstance() {
        return new FragmentScAdvancedSettingAdminPassword();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sc_advanced_setting_admin_and_security_code, container, false);

        initViews(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subscription lasts until onDestroy, so a reply posted while the screen is paused
        // still closes the waiting dialog.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, result events are no longer delivered here, so a reply arriving later leaves
        // nothing to dismiss a dialog.
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View view){
        initTitleBar(view);

        // The old-password field has no toggle, so switchInputType never installs its character
        // and length filters on it.
        editTextOldPassword = view.findViewById(R.id.editTextOldPassword);
        editTextNewPassword = view.findViewById(R.id.editTextNewPassword);
        editTextConfirmPassword = view.findViewById(R.id.editTextConfirmPassword);

        view.findViewById(R.id.btnShowNewPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchInputType(editTextNewPassword, v);
            }
        });

        view.findViewById(R.id.btnShowConfirmPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchInputType(editTextConfirmPassword, v);
            }
        });

        view.findViewById(R.id.btnSave).setOnClickListener(btnSaveOnClickListener);
    }

    private void switchInputType(EditText editText, View triggeringView) {
        // Visible-password text becomes hidden-password text. Any other current type is
        // switched to visible.
        if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
            triggeringView.setActivated(false);
        } else {
            editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
            triggeringView.setActivated(true);
        }

        // A new filter is built on every toggle press, and the new and confirm fields only get it
        // after their first toggle.
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source,
                                       int start, int end, Spanned dest, int dstart, int dend) {
                // If any character of an inserted chunk is outside the allowed set from
                // rule_admin_password, returning "" drops the whole chunk. Pasting "ab#" with '#'
                // not allowed inserts nothing, while returning null keeps the input unchanged.
                char[] allowCharArray = getText(R.string.rule_admin_password).toString().toCharArray();
                String _allowCharString = new String(allowCharArray);
                for (int i = start; i < end; i++) {
                    if (!_allowCharString.contains(String.valueOf(source.charAt(i)))) {
                        return "";
                    }
                }
                return null;
            }

        };

        // setFilters replaces the earlier filters, so toggling again does not stack them.
        editText.setFilters(new InputFilter[] {filter, new InputFilter.LengthFilter(getResources().getInteger(R.integer.rule_password_length_max))});

        // Puts the cursor after the last character once the input type has changed.
        editText.setSelection(editText.getText().length());
    }

    private View.OnClickListener btnSaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The three strings are sent without local checks; empty fields, mismatches and
            // similar cases only come back as response statuses on the result event.
            fragmentScAdvancedSettingItemEventBusPost(FragmentScAdvancedSettingCommandEvent.SET_ADMIN_PASSWORD,
                    new SetSecurityCodeOrAdminPassword(
                                   editTextOldPassword.getText().toString(),
                                   editTextNewPassword.getText().toString(),
                                   editTextConfirmPassword.getText().toString()
                                    ));

            // Each press makes a new dialog and the field keeps only the latest, so a result event
            // dismisses only that one. Because it cannot be cancelled, it stays until a result
            // arrives.
            loadingDialog = new CustomDialog(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
            TextView mTextViewMessage = view.findViewById(R.id.textViewMessage);
            mTextViewMessage.setText(R.string.tips_waiting);
            RotateLoading mRotateLoading = view.findViewById(R.id.rotateLoading);
            mRotateLoading.start();
            loadingDialog.setContentView(view)
                    .setCancelable(false)
                    .show();
        }
    };

    private void initTitleBar(View view) {
        FragmentScAdvancedSettingListEvent e = new FragmentScAdvancedSettingListEvent();
        e.setEvent(FragmentScAdvancedSettingListEvent.SET_TITLE_TEXT);
        // The title is posted as the string resource id, an Integer, not as text.
        e.setObject(R.string.txtAdminPasswd);
        EventBus.getDefault().post(e);
    }

    // 按鈕動作事件丟出
    private void fragmentScAdvancedSettingItemEventBusPost(int event, Object object) {
        FragmentScAdvancedSettingCommandEvent moveToEvent = new FragmentScAdvancedSettingCommandEvent();
        moveToEvent.setEvent(event);
        moveToEvent.setObject(object);
        EventBus.getDefault().post(moveToEvent);
    }

    // EventBus 接收事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFragmentScAdvancedSettingItemEvent(FragmentScAdvancedSettingCommandEvent event){
        // The SET_ADMIN_PASSWORD event this fragment posts is also delivered here, since it has
        // the same type, and falls through like every other code except the result.
        switch (event.getEvent()) {
            case FragmentScAdvancedSettingCommandEvent.SET_ADMIN_PASSWORD_RESULT:
                // A result can arrive before any save press has created a dialog.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A status not listed here shows no toast, though the dialog has already been
                // dismissed.
                switch (event.getResponseStatus()) {
                    case FragmentScAdvancedSettingCommandEvent.RESULT_ALL_COLUMNS_NEED_TO_BE_FILLED:
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_all_columns_need_to_be_filled));
                        break;
                    case FragmentScAdvancedSettingCommandEvent.RESULT_NEW_PASSWORD_DO_NOT_MATCH:
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_new_admin_passwords_do_not_match));
                        break;
                    case FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_SET_ADMIN_PASSWORD:
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_fail_set_admin_password));
                        break;
                    case FragmentScAdvancedSettingCommandEvent.RESULT_FAIL_SAME_DEFAULT:
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_new_passwords_the_same_as_default));
                        break;
                    case FragmentScAdvancedSettingCommandEvent.RESULT_SUCCESSFUL:
                        Alert.Companion.showToast(getActivity(), getString(R.string.tips_save7));
                        break;
                }
                break;
        }
    }

}
