/*
 * Builds a dialog from one inflated layout that holds a title row, a text or custom content area,
 * a progress section and a bar with two buttons. The constructors create the wrapped AlertDialog
 * and inflate the view tree. Chained setters then fill that tree while it is still detached.
 * show() hides an empty title row and empty buttons, attaches the tree and displays it. Progress
 * mode hides the content and buttons, and setProgressBarPercentage only acts after initProgressBar
 * has cached its views.
 */
package com.lorsatec.omguardmonitor.gcm.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;

public class CustomDialog implements DialogInterface.OnCancelListener {

	private static final int DEFAULT_LAYOUT = R.layout.custom_dialog;
	/**
	 * Passed unchanged to AlertDialog.Builder as the theme argument by the one-argument
	 * constructor.
	 */
	private static final int DEFAULT_THEME_DIALOG = 3;

	private AlertDialog mDialog;
	/**
	 * Root of the inflated layout. Every setter looks up its child views here, and show() attaches
	 * it to mDialog.
	 */
	private View mView;

	private TextView leftTextView;
	private ImageView leftImageView;
	private TextView rightTextView;
	private ImageView rightImageView;

	/**
	 * The click handlers read these fields at click time, so a later setLeftButton or
	 * setRightButton call replaces the action of the existing handler.
	 */
	private View.OnClickListener leftButtonListener;
	private View.OnClickListener rightButtonListener;

	/**
	 * Stays null until initProgressBar runs, which makes setProgressBarPercentage a no-op before
	 * then.
	 */
	private ProgressBar mProgressBar;
	private TextView percentageTextView;

	public CustomDialog(Context context) {
		createDialog(context, DEFAULT_LAYOUT, DEFAULT_THEME_DIALOG);
	}

	public CustomDialog(Context context, int theme) {
		createDialog(context, DEFAULT_LAYOUT, theme);
	}

	private void createDialog(Context context, int layout, int theme) {
		mDialog = new AlertDialog.Builder(context, theme).create();

		// Inflated with no parent, so the tree is not part of the dialog window until show() calls
		// setView.
		mView = mDialog.getLayoutInflater().inflate(layout, null);

		// Progress Bar
		View progressBarLayout = mView.findViewById(R.id.progressBarLayout);
		// Progress mode is off by default and is turned on only by initProgressBar.
		progressBarLayout.setVisibility(View.GONE);

		// Button Layout
		leftTextView = (TextView) mView.findViewById(R.id.leftTextView);
		leftImageView = (ImageView) mView.findViewById(R.id.leftImageView);
		rightTextView = (TextView) mView.findViewById(R.id.rightTextView);
		rightImageView = (ImageView) mView.findViewById(R.id.rightImageView);
	}

	public CustomDialog setTitleText(CharSequence title) {
		TextView textView = (TextView) mView.findViewById(R.id.title);
		textView.setText(title);

		return this;
	}

	public CustomDialog setTitleIcon(int resId) {
		ImageView imageView = (ImageView) mView.findViewById(R.id.titleIcon);
		imageView.setImageResource(resId);

		return this;
	}

	public CustomDialog setContentText(CharSequence text) {
		TextView textView = (TextView) mView.findViewById(R.id.content);
		// The null check makes this a no-op for a layout that has no content view with this id.
		if (textView != null) {
			textView.setText(text);
		}

		return this;
	}

	public CustomDialog setContentView(View contentView) {
		return setContentView(contentView, true);
	}

	/**
	 * Hides the built-in text content and adds contentView to customContent at full size. Each
	 * call adds another child and does not replace the earlier one.
	 */
	public CustomDialog setContentView(View contentView, boolean hasButtonLayout) {
		View buttonLayout = mView.findViewById(R.id.buttonLayout);
		buttonLayout.setVisibility((hasButtonLayout) ? View.VISIBLE : View.GONE);

		LinearLayout contentLayout = (LinearLayout) mView.findViewById(R.id.contentLayout);
		contentLayout.setVisibility(View.GONE);

		FrameLayout customContent = (FrameLayout) mView.findViewById(R.id.customContent);
		customContent.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return this;
	}

	/**
	 * Switches the dialog to progress mode by hiding the buttons, the text content and the custom
	 * content, and showing the progress section. resId is a string resource for the message.
	 */
	public CustomDialog initProgressBar(int resId, int progress) {
		View buttonLayout = mView.findViewById(R.id.buttonLayout);
		buttonLayout.setVisibility(View.GONE);
		LinearLayout contentLayout = (LinearLayout) mView.findViewById(R.id.contentLayout);
		contentLayout.setVisibility(View.GONE);
		FrameLayout customContent = (FrameLayout) mView.findViewById(R.id.customContent);
		customContent.setVisibility(View.GONE);
		View progressBarLayout = mView.findViewById(R.id.progressBarLayout);
		progressBarLayout.setVisibility(View.VISIBLE);

		mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
		percentageTextView = (TextView) mView.findViewById(R.id.progressBarPercentage);

		TextView messageText = (TextView) mView.findViewById(R.id.progressBarMessage);
		messageText.setText(resId);

		// Sets the starting value, for example progress 0 shows "0%".
		setProgressBarPercentage(progress);

		return this;
	}

	public void setProgressBarPercentage(int progress) {
		// The label shows the raw number, so 150 reads "150%" even though ProgressBar clamps its
		// own value to its maximum.
		if (mProgressBar != null) mProgressBar.setProgress(progress);
		if (percentageTextView != null) percentageTextView.setText(progress + "%");
	}

	public CustomDialog setLeftButton(int drawableId, CharSequence text, View.OnClickListener listener) {
		return setLeftButtonMain(new ImageAndText(drawableId, text), listener, true);
	}

	public CustomDialog setLeftButton(CharSequence text, View.OnClickListener listener) {
		return setLeftButtonMain(text, listener, true);
	}

	public CustomDialog setLeftButton(CharSequence text, View.OnClickListener listener, boolean btnClick) {

		return setLeftButtonMain(text, listener, btnClick);
	}

	public CustomDialog setLeftImageButton(int resId, View.OnClickListener listener) {
		return setLeftButtonMain(resId, listener, true);
	}

	public CustomDialog setLeftImageButton(int resId, View.OnClickListener listener, boolean btnClick) {
		return setLeftButtonMain(resId, listener, btnClick);
	}

	/**
	 * object picks the button form: an ImageAndText puts a drawable left of the text, a
	 * CharSequence sets only the text, and an Integer sets only the image view. Anything else
	 * changes no view but still wires the listener.
	 */
	private CustomDialog setLeftButtonMain(Object object, View.OnClickListener listener, boolean btnClick) {

		leftButtonListener = listener;

		if (object instanceof ImageAndText) {
			leftTextView.setCompoundDrawablesWithIntrinsicBounds(((ImageAndText) object).imageResId, 0, 0, 0);
			leftTextView.setText(((ImageAndText) object).text);
		} else if (object instanceof CharSequence) {
			leftTextView.setText((CharSequence) object);
		} else if (object instanceof Integer) {
			leftImageView.setImageResource((Integer) object);
		}

		LinearLayout leftButtonLayout = (LinearLayout) mView.findViewById(R.id.leftButtonLayout);
		// The tag records whether a click dismisses the dialog. It is true when there is no
		// listener or when btnClick is true. For example, setLeftButton("Retry", l, false) stores
		// false, so l runs and the dialog stays open.
		leftButtonLayout.setTag(listener == null || btnClick);
		leftButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (leftButtonListener != null) {
					leftButtonListener.onClick(view);
				}
				// The listener runs before the dismiss, so it can still read dialog state.
				if ((boolean) view.getTag()) {
					mDialog.dismiss();
				}
			}
		});

		return this;
	}

	public CustomDialog setLeftButtonEnabled(boolean enabled) {
		LinearLayout leftButtonLayout = (LinearLayout) mView.findViewById(R.id.leftButtonLayout);
		leftButtonLayout.setEnabled(enabled);

		return this;
	}

	public CustomDialog setRightButton(int drawableId, CharSequence text, View.OnClickListener listener) {
		return setRightButtonMain(new ImageAndText(drawableId, text), listener, true, R.drawable.btn_select_common,
				R.color.dialog_common_text_selector);
	}

	public CustomDialog setRightButton(int drawableId, CharSequence text, int resId, int textColor, View.OnClickListener listener) {
		return setRightButtonMain(new ImageAndText(drawableId, text), listener, true, resId, textColor);
	}

	public CustomDialog setRightButton(CharSequence text, View.OnClickListener listener) {
		return setRightButtonMain(text, listener, true, R.drawable.btn_select_common, R.color.dialog_common_text_selector);
	}

	public CustomDialog setRightButton(CharSequence text, View.OnClickListener listener, boolean btnClick) {
		return setRightButtonMain(text, listener, btnClick, R.drawable.btn_select_common, R.color.dialog_common_text_selector);
	}

	public CustomDialog setRightImageButton(int resId, View.OnClickListener listener) {
		return setRightButtonMain(resId, listener, true, R.drawable.btn_select_common, R.color.dialog_common_text_selector);
	}

	public CustomDialog setRightImageButton(int resId, View.OnClickListener listener, boolean btnClick) {
		return setRightButtonMain(resId, listener, btnClick, R.drawable.btn_select_common, R.color.dialog_common_text_selector);
	}

	/**
	 * Works like setLeftButtonMain, but also applies a background drawable and a text color
	 * resource. The public overloads supply btn_select_common and dialog_common_text_selector
	 * unless the caller passes its own.
	 */
	private CustomDialog setRightButtonMain(Object object, View.OnClickListener listener, boolean btnClick, int drawableResId, int textColorResId) {

		rightButtonListener = listener;

		if (object instanceof ImageAndText) {
			rightTextView.setCompoundDrawablesWithIntrinsicBounds(((ImageAndText) object).imageResId, 0, 0, 0);
			rightTextView.setText(((ImageAndText) object).text);
		} else if (object instanceof CharSequence) {
			rightTextView.setText((CharSequence) object);
		} else if (object instanceof Integer) {
			rightImageView.setImageResource((Integer) object);
		}

		rightTextView.setTextColor(mDialog.getContext().getColor(textColorResId));

		LinearLayout rightButtonLayout = (LinearLayout) mView.findViewById(R.id.rightButtonLayout);
		rightButtonLayout.setBackground(mDialog.getContext().getDrawable(drawableResId));
		// The same dismissal rule as the left button: a null listener always closes the dialog.
		rightButtonLayout.setTag(listener == null || btnClick);
		rightButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (rightButtonListener != null) {
					rightButtonListener.onClick(view);
				}
				if ((boolean) view.getTag()) {
					mDialog.dismiss();
				}
			}
		});

		return this;
	}

	public CustomDialog setRightButtonEnabled(boolean enabled) {
		LinearLayout rightButtonLayout = (LinearLayout) mView.findViewById(R.id.rightButtonLayout);
		rightButtonLayout.setEnabled(enabled);

		return this;
	}

	public CustomDialog setButtonDividerColor(int color) {
		View buttonDiv = mView.findViewById(R.id.buttonDivider);
		buttonDiv.setBackgroundColor(color);

		return this;
	}

	public CustomDialog setCancelable(boolean canCancel) {
		mDialog.setCancelable(canCancel);

		return this;
	}

	public CustomDialog setCanceledOnTouchOutside(boolean canCancel) {
		mDialog.setCanceledOnTouchOutside(canCancel);

		return this;
	}

	/**
	 * Visibility is decided here from the current text and drawables, so every content setter must
	 * run before show() for its effect to count.
	 */
	public CustomDialog show() {

		setTitleVisibility();
		setButtonVisibility();

		mDialog.setView(mView);
		mDialog.show();

		return this;
	}

	/**
	 * Closes the wrapped dialog when this object is used as a cancel listener.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mDialog.dismiss();
	}

	public LayoutInflater getLayoutInflater() {
		return mDialog.getLayoutInflater();
	}

	public void dismiss() {
		// The null guard only matters if a constructor failed before mDialog was assigned.
		if (mDialog != null) mDialog.dismiss();
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mDialog.setOnCancelListener(listener);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDialog.setOnDismissListener(listener);
	}

	public Window getWindow() {
		return mDialog.getWindow();
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	private void setTitleVisibility() {
		if (isTitleGone()) {
			LinearLayout titleLayout = (LinearLayout) mView.findViewById(R.id.titleLayout);
			titleLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The title row counts as empty only when the title text is "" and no icon drawable is set, so
	 * either one alone keeps it visible.
	 */
	private boolean isTitleGone() {
		TextView title = (TextView) mView.findViewById(R.id.title);
		ImageView titleIcon = (ImageView) mView.findViewById(R.id.titleIcon);

		return ((title.getText().equals("") && titleIcon.getDrawable() == null));
	}

	/**
	 * If neither button has text or an image, the whole bar is hidden and no size adjustment
	 * happens.
	 */
	private void setButtonVisibility() {
		boolean leftBtnGone = isLeftButtonGone();
		boolean rightBtnGone = isRightButtonGone();

		if (leftBtnGone && rightBtnGone) {
			LinearLayout buttonLayout = (LinearLayout) mView.findViewById(R.id.buttonLayout);
			buttonLayout.setVisibility(View.GONE);
			return;
		}

		adjustLeftButton();
		adjustRightButton();

		// The button whose text is not longer gets MATCH_PARENT height, so it matches the taller
		// one. For example, left "Cancel" (6 chars) against right "OK" (2) stretches the right
		// button. Equal lengths stretch the left one.
		if (leftTextView.getText().length() > rightTextView.getText().length()) {
			LinearLayout rightButtonLayout = (LinearLayout) mView.findViewById(R.id.rightButtonLayout);
			ViewGroup.LayoutParams params = rightButtonLayout.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			rightButtonLayout.setLayoutParams(params);
		} else {
			LinearLayout leftButtonLayout = (LinearLayout) mView.findViewById(R.id.leftButtonLayout);
			ViewGroup.LayoutParams params = leftButtonLayout.getLayoutParams();
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			leftButtonLayout.setLayoutParams(params);
		}

	}

	/**
	 * When the left button is missing, the divider is hidden as well, because a lone right button
	 * needs no separator. The text view and image view are then hidden one by one, so only the
	 * parts that were set take up space.
	 */
	private void adjustLeftButton() {
		if (isLeftButtonGone()) {
			LinearLayout leftButtonLayout = (LinearLayout) mView.findViewById(R.id.leftButtonLayout);
			leftButtonLayout.setVisibility(View.GONE);
			View buttonDiv = mView.findViewById(R.id.buttonDivider);
			buttonDiv.setVisibility(View.GONE);
		}

		if (isLeftTextGone()) {
			leftTextView.setVisibility(View.GONE);
		}

		if (isLeftImageGone()) {
			leftImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirrors adjustLeftButton. Either side being empty hides the shared divider.
	 */
	private void adjustRightButton() {
		if (isRightButtonGone()) {
			LinearLayout rightButtonLayout = (LinearLayout) mView.findViewById(R.id.rightButtonLayout);
			rightButtonLayout.setVisibility(View.GONE);
			View buttonDiv = mView.findViewById(R.id.buttonDivider);
			buttonDiv.setVisibility(View.GONE);
		}

		if (isRightTextGone()) {
			rightTextView.setVisibility(View.GONE);
		}

		if (isRightImageGone()) {
			rightImageView.setVisibility(View.GONE);
		}
	}

	private boolean isLeftTextGone() {
		return leftTextView.getText().equals("");
	}

	private boolean isLeftImageGone() {
		return leftImageView.getDrawable() == null;
	}

	/**
	 * A button counts as missing only when both its text and its image are empty.
	 */
	private boolean isLeftButtonGone() {
		return (isLeftTextGone() && isLeftImageGone());
	}

	private boolean isRightTextGone() {
		return rightTextView.getText().equals("");
	}

	private boolean isRightImageGone() {
		return rightImageView.getDrawable() == null;
	}

	private boolean isRightButtonGone() {
		return (isRightTextGone() && isRightImageGone());
	}

	/**
	 * Carries a compound-drawable resource and a label into the Main methods, where instanceof
	 * tells it apart from the plain text and image forms.
	 */
	class ImageAndText {
		int imageResId = -1;
		CharSequence text = "";

		public ImageAndText(int resId, CharSequence text) {
			this.imageResId = resId;
			this.text = text;
		}
	}
}
