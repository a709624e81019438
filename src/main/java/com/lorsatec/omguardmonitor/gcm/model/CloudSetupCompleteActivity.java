/*
 * Last cloud setup screen. Back is disabled and the header back button is hidden, so Next is the
 * only way on. It opens DeviceListActivity with "add_camera" set to true.
 */
package com.lorsatec.omguardmonitor.gcm.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.DeviceListActivity;
import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.sdk.ui.CircleView;

public class CloudSetupCompleteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sc_cloud_setup_complete);
		findView();
	}
	
	@Override
	public void onBackPressed() {
		// back navigation is disabled on this screen
	}
	
	private void findView() {
		ImageButton imgBtnLeft = (ImageButton) findViewById(R.id.imgBtnLeft);
		// INVISIBLE hides the button but keeps its space in the header layout.
		imgBtnLeft.setVisibility(View.INVISIBLE);
		TextView textViewHeaderTitle = (TextView) findViewById(R.id.textViewHeaderTitle);
		textViewHeaderTitle.setText(R.string.txtCloudSetting);

		Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CloudSetupCompleteActivity.this, DeviceListActivity.class);
				intent.putExtra("add_camera", true);
				// CLEAR_TOP removes any activities above an existing DeviceListActivity in the
				// task, this screen included.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		CircleView circleView = (CircleView) findViewById(R.id.circleView);
		circleView.setBackgroundColor(0xffdbdbdb);
		circleView.setColor(getResources().getColor(R.color.mainColor));
		circleView.setStrokeWidth(60);
		circleView.setAngle(360);
	}
}
