/*
 * Shows the cloud storage guide with a header back button and three actions. Yes opens
 * CloudSettingWeb with the controller's account URL, No opens it with the device list URL, and
 * Sign out logs out of the web controller and closes. The controller must exist before the layout
 * is chosen, because getContentView reads its DID.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.omguardmonitor.gcm.model.CloudSettingWeb;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.p2p.device.P2PDev;

public class AdvGuideStorageActivity extends Activity {

	/**
	 * Obtained in onCreate for the configured cloud server domain and used by getContentView and
	 * every button handler.
	 */
	private JswOmgWebController jswOmgWebController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because getContentView queries this controller.
		jswOmgWebController = JswOmgWebController.getWebController(this, getString(R.string.config_cloud_server_domain));
		setContentView(getContentView());
		findView();
	}

	/**
	 * Back simply finishes this screen, returning to whatever launched it.
	 */
	@Override  
	public void onBackPressed() {	    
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
		
		TextView tv = (TextView) findViewById(R.id.textViewHeaderTitle);
		tv.setText(R.string.txtCloudSetting);
		
		Button btn = (Button) findViewById(R.id.btnYes);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is passed to CloudSettingWeb as the "loadUrl" extra. This activity stays
				// on the back stack underneath it.
				Intent intent = new Intent();  
				intent.setClass(AdvGuideStorageActivity.this, CloudSettingWeb.class);
				Bundle bundle = new Bundle();
				bundle.putString("loadUrl", jswOmgWebController.getAccountUrl());
				intent.putExtras(bundle);  
				startActivity(intent);  
			}
		});

		btn = (Button) findViewById(R.id.btnNo);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  
				intent.setClass(AdvGuideStorageActivity.this, CloudSettingWeb.class);
				Bundle bundle = new Bundle();
				bundle.putString("loadUrl", jswOmgWebController.getDevListUrl());
				intent.putExtras(bundle);  
				startActivity(intent);  
			}
		});

		btn = (Button) findViewById(R.id.btnSignout);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs out first, then closes through the same path as the back button.
				jswOmgWebController.logout();
				onBackPressed();
			}
		});
	}
	
	/**
	 * Called only from onCreate after the controller is set. It checks the controller's DID
	 * through P2PDev.checkDdv.
	 */
	private int getContentView() {
		// TODO - Judge the content view and return;
		String ddvId = jswOmgWebController.getDid();
		boolean isDdvFull = P2PDev.checkDdv(ddvId);
		if (isDdvFull) {
			return R.layout.activity_sc_adv_guidestorage;
		}
		else {
			return R.layout.activity_sc_adv_guidestorage;
		}
	}
}
