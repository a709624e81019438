/*
 * Shows the cloud account state for the camera handed to newInstance and lets the user bind a
 * drive, edit the account, or sign in and out. Each onResume calls checkCloudSetting, which
 * fetches the web controller, copies the camera's id, name and view password into it, and then
 * either requests the drive binding behind a waiting dialog or switches the screen to its
 * signed-out layout. The three click listeners open CloudSettingWeb with a URL from the controller
 * in the "loadUrl" extra. They rely on onResume having assigned jswOmgWebController, and
 * checkCloudSetting relies on newInstance having set m_curCamera.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.omguardmonitor.gcm.model.CloudSettingWeb;
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog;
import com.lorsatec.sdk.cloud.drive.DriveObject;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.cloud.web.OnGetDriveObjectListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.victor.loading.rotate.RotateLoading;

import org.greenrobot.eventbus.EventBus;

public class FragmentScAdvancedSettingCloudSetting extends Fragment {

    private TextView textViewCloutType;
    private TextView textViewBind;
    private TextView textViewExpire;
    private Button btnEditAccount, btnSignOut;

    /**
     * Static, so every instance shares the camera from the most recent newInstance call rather
     * than keeping its own.
     */
    private static P2PDev m_curCamera;

    /**
     * Holds the controller's login state from the last checkCloudSetting, and sign-out sets it to
     * false; signOutClickListener branches on it.
     */
    private boolean isSignin = false;

    /**
     * Reassigned on every resume, so the click listeners always use the controller from the latest
     * refresh.
     */
    private JswOmgWebController jswOmgWebController;


    /**
     * Only one waiting dialog is kept; showWaitingDialog replaces it and the drive response
     * dismisses it.
     */
    private CustomDialog loadingDialog;

    private CharSequence signOutLabel;

    public FragmentScAdvancedSettingCloudSetting() {
        // Required empty public constructor
    }

    /**
     * The camera goes into a static field, not an arguments bundle, so it lives only as long as
     * this class stays loaded.
     */
    public static FragmentScAdvancedSettingCloudSetting newInstance(P2PDev currentCamera) {
        m_curCamera = currentCamera;
        return new FragmentScAdvancedSettingCloudSetting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sc_advanced_setting_cloud_setting, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume means that returning from the login page in CloudSettingWeb
        // shows the new login state.
        checkCloudSetting();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initViews(View view) {
        initTitleBar(view);

        textViewExpire = view.findViewById(R.id.textViewExpire);
        textViewCloutType = view.findViewById(R.id.textViewCloutType);
        textViewBind = view.findViewById(R.id.textViewBind);
        btnEditAccount = view.findViewById(R.id.btnEditAccount);
        btnSignOut = view.findViewById(R.id.btnSignOut);
        // Saves the button's layout text before anything relabels it, so the signed-in branch can
        // restore it after it was changed to the sign-in label.
        signOutLabel = btnSignOut.getText();
        textViewBind.setOnClickListener(bindingClickListener);
        btnEditAccount.setOnClickListener(editAccountClickListener);
        btnSignOut.setOnClickListener(signOutClickListener);
    }

    private void initTitleBar(View view) {
        FragmentScAdvancedSettingListEvent event = new FragmentScAdvancedSettingListEvent();
        event.setEvent(FragmentScAdvancedSettingListEvent.SET_TITLE_TEXT);
        event.setObject(R.string.txtCloudSetting);
        EventBus.getDefault().post(event);
    }

    private void checkCloudSetting() {
        jswOmgWebController = JswOmgWebController.getWebController(getContext(), getString(R.string.config_cloud_server_domain));
        isSignin = jswOmgWebController.isLogined();

        // The device credentials are set before any request, so getDriveObject and the URL getters
        // work for this camera.
        jswOmgWebController.setDid(m_curCamera.getDev_id1());
        jswOmgWebController.setName(m_curCamera.getCam_name());
        jswOmgWebController.setPassword(m_curCamera.getView_pwd());

        if (isSignin) {
            showWaitingDialog();

            textViewBind.setEnabled(true);
            btnEditAccount.setVisibility(View.VISIBLE);
            btnSignOut.setText(signOutLabel);
            jswOmgWebController.getDriveObject(new OnGetDriveObjectListener() {
                @Override
                public void onResponse(DriveObject driveObject) {
                    // The dialog is closed as soon as any response arrives, whatever its binding
                    // type.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    Log.d("Adv cloud", "Binding type=" + driveObject.getBindingType() + " binding drive=" + driveObject.getBindingDrive());

                    // The label change is posted to the UI thread with runOnUiThread instead of
                    // being made in the callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A binding type of 0 shows the bound drive's name, -2 shows the
                            // unbound label, and any other value leaves the previous text
                            // unchanged.
                            if (driveObject.getBindingType() == 0) {
                                textViewCloutType.setText(driveObject.getBindingDrive());
                            } else if (driveObject.getBindingType() == -2) {
                                textViewCloutType.setText(getText(R.string.cloud_status_unbind));
                            }
                        }
                    });
                }
            });
        } else {
            // When signed out, binding is disabled and the account button is hidden but still
            // takes up its space.
            textViewBind.setEnabled(false);
            btnEditAccount.setVisibility(View.INVISIBLE);

            // With isSignin false, a tap on this button opens the login page instead of logging
            // out.
            btnSignOut.setText(getText(R.string.sc_sign_in));
        }
    }

    private void showWaitingDialog() {
        // Any dialog still open is closed first, so repeated resumes never stack two dialogs.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new CustomDialog(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
        TextView textViewMessage = layout.findViewById(R.id.textViewMessage);
        textViewMessage.setText(R.string.tips_waiting);
        RotateLoading rotateLoading = layout.findViewById(R.id.rotateLoading);
        rotateLoading.start();

        // The dialog can't be cancelled, so it stays open until a drive response dismisses it.
        loadingDialog.setContentView(layout).setCancelable(false).show();
    }

    private View.OnClickListener bindingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CloudSettingWeb.class);
            Bundle bundle = new Bundle();
            bundle.putString("loadUrl", jswOmgWebController.getDevListUrl());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    private View.OnClickListener editAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CloudSettingWeb.class);
            Bundle bundle = new Bundle();
            bundle.putString("loadUrl", jswOmgWebController.getAccountUrl());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    private View.OnClickListener signOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same button logs out when signed in and opens the login page when signed out.
            if (isSignin) {
                isSignin = false;

                jswOmgWebController.logout();

                // The screen is switched to the signed-out state locally without asking the server
                // again; the next resume re-reads the real state.
                textViewCloutType.setText(getText(R.string.cloud_status_unbind));

                btnSignOut.setText(getText(R.string.sc_sign_in));
                textViewBind.setEnabled(false);
                btnEditAccount.setVisibility(View.INVISIBLE);
            } else {
                Intent intent = new Intent();
                intent.setClass(getActivity(), CloudSettingWeb.class);
                Bundle bundle = new Bundle();
                bundle.putString("loadUrl", jswOmgWebController.getAdvSettingLoginUrl());
                // Unlike the other two pages, the login page also receives an "exitString" extra
                // taken from R.string.load.
                bundle.putString("exitString", getString(R.string.load));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };
}
