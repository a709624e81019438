/*
 * Cloud setup screen with three choices. Yes opens CloudSettingWeb at the controller's account
 * URL, and No opens it at the device list URL. Sign out logs out through the controller and closes
 * the screen. The controller is created from the cloud server domain string before the layout is
 * chosen, because getContentView passes the controller's did to P2PDev.checkDdv.
 */
package com.lorsatec.omguardmonitor.gcm.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.p2p.device.P2PDev;

public class AdvGuideStorageActivity extends Activity {
    private JswOmgWebController jswOmgWebController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since getContentView reads jswOmgWebController.
        jswOmgWebController = JswOmgWebController.getWebController(this, getString(R.string.config_cloud_server_domain));

        setContentView(getContentView());

        findView();

    }


    @Override
    public void onBackPressed() {
        // Closes the screen directly; the header button and sign-out both leave through here.
        finish();
    }

    private void findView() {
        ImageButton imgBtnLeft = (ImageButton) findViewById(R.id.imgBtnLeft);
        imgBtnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView textViewHeaderTitle = (TextView) findViewById(R.id.textViewHeaderTitle);
        textViewHeaderTitle.setText(R.string.txtCloudSetting);

        Button btnYes = (Button) findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AdvGuideStorageActivity.this,
                        CloudSettingWeb.class);
                Bundle bundle = new Bundle();
                // CloudSettingWeb reads the URL back under the same "loadUrl" key in initWebView,
                // so both sides must use the same key.
                bundle.putString("loadUrl", jswOmgWebController.getAccountUrl());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        Button btnNo = (Button) findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AdvGuideStorageActivity.this,
                        CloudSettingWeb.class);
                Bundle bundle = new Bundle();
                bundle.putString("loadUrl", jswOmgWebController.getDevListUrl());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        Button btnSignout = (Button) findViewById(R.id.btnSignout);
        btnSignout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The logout runs before the screen closes.
                jswOmgWebController.logout();
                onBackPressed();
            }
        });

    }

    private int getContentView() {
        // checkDdv is called for its effect on the controller's did; the layout returned is always
        // the same one.
        P2PDev.checkDdv(jswOmgWebController.getDid());


        return R.layout.activity_sc_adv_guidestorage;
    }

}
