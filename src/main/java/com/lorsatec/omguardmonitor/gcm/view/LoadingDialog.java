package com.lorsatec.omguardmonitor.gcm.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;
import com.victor.loading.rotate.RotateLoading;

/**
 * A waiting dialog: a turning spinner above a message, built from dialog_loading. It cannot be
 * cancelled by the user; its owner dismisses it when the awaited answer arrives.
 */
public class LoadingDialog extends Dialog {

	private RotateLoading rotateLoading;
	private ImageView imageViewContent;

	public LoadingDialog(Context context, String msg) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		setCancelable(false);

		((TextView) findViewById(R.id.textViewMessage)).setText(msg);
		rotateLoading = (RotateLoading) findViewById(R.id.rotateLoading);
		imageViewContent = (ImageView) findViewById(R.id.imageViewContent);
	}

	/**
	 * Shows the picture with the spinner, which keeps turning.
	 */
	public void setImageInsideRotateLoading(int resId) {
		imageViewContent.setImageResource(resId);
		imageViewContent.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		rotateLoading.start();
	}
}
