/*
 * Shows a full-screen doorbell alert for one device: it wakes the screen over the lock screen,
 * rings, vibrates and shows an indicator until the user opens or dismisses it, a matching cancel
 * arrives, or 30 timer ticks pass. Static flags are shared between the static entry points
 * startAudioNotification and cancelAudioNotification and the running instance, and are read across
 * lifecycle callbacks. calledFromGCM must be true when the activity starts, otherwise onStart
 * sends the user to DeviceListActivity instead. onResume starts the timer and effects and onPause
 * stops them, while onTimerUpdate checks the cancel flag and the timeout on each tick.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.DeviceListActivity;
import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.sdk.general.TimerRefresh;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.wang.avi.AVLoadingIndicatorView;

public class ActivityNotificationDialog extends Activity implements
		TimerRefresh.IUpdate {
	/**
	 * onResume multiplies this by 1000, so the timer is started with 1000; timerRefreshCount
	 * reaching 30 ticks ends an unanswered alert.
	 */
	private static final int TIME_SLICE = 1;
	private static final String TAG = ActivityNotificationDialog.class.getSimpleName();
	
	/**
	 * True while an alert may be shown. It is set by startAudioNotification and cleared on
	 * dismiss, on timeout, in onStop when unlocked, in onRestart, and in onDestroy.
	 */
	public static boolean calledFromGCM = false;
	/**
	 * Set only when cancelAudioNotification matches currentDid, and polled by onTimerUpdate, which
	 * then closes the dialog as answered.
	 */
	private static boolean cancelAudioNotification = false;
	/**
	 * Marks that a fresh alert arrived since the last onStop; onRestart keeps calledFromGCM only
	 * when this is set.
	 */
	private static boolean onNewIntent = false;	
	/**
	 * DID of the device currently alerting. It is cleared on timeout and in onDestroy, so later
	 * cancels for that DID no longer match.
	 */
	private static String currentDid = null;	
		
	private TextView txvWhoIsVisiting;
	private TextView txvDeviceName;
		
	private ImageView imgvCalling;
	
	private Button btnOpen;
	private Button btnClose;

	private Ringtone mRingtone;	
	private Vibrator mVibrator;
	private PowerManager.WakeLock mWakeLock;
	
	private AnimationDrawable anim_Calling;
		
	private String sysName;
	private String sysDID;
	private String notifyMessage;	
	/**
	 * Fixed request code used with FLAG_CANCEL_CURRENT, so each new notification cancels and
	 * replaces the previous pending intent.
	 */
	private int requestCode = 101;
	/**
	 * Ticks since the dialog started or since the last new intent. It is not reset on pause, so a
	 * resumed timer keeps counting toward 30.
	 */
	private int timerRefreshCount = 0;
	
	/**
	 * Stays true until the user presses a button or a cancel arrives. It decides whether the
	 * timeout posts the "no one answered" notification.
	 */
	private boolean NoOneAnswer = true;
	
	/**
	 * The activity passes itself as the IUpdate callback, so each tick calls onTimerUpdate on this
	 * instance.
	 */
	private TimerRefresh timerRefresh = new TimerRefresh(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onCreate", "ActivityNotificationDialog");

		setContentView(R.layout.activity_get_notification_ver2);
		findView();
		setupInInitialStage();
	}

	/**
	 * Runs from both onCreate and onNewIntent: it wakes the screen and then reloads the device
	 * extras for the current intent.
	 */
	private void setupInInitialStage() {
		wakeupMonitor();
		getDataFromPreviousActivity();
	}

	@Override
	protected void onStart() {
		super.onStart();
				
		// With no pending alert, the dialog finishes at once and opens the device list.
		if(!calledFromGCM) {
			gotoActivityMain();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onResume", "ActivityNotificationDialog");
				
		timerRefresh.startTimer(TIME_SLICE * 1000);
		
		// The effects restart on every resume and stop in onPause, so they only run while the
		// dialog is in the foreground.
		playCallingAnimation();
		playRingtone();
		playVibrator();
	}

	/**
	 * Posts a custom notification with the app name, "sysName - message" and the local time.
	 * Tapping it opens DeviceListActivity. The fixed id notifyId_RVDP means each post replaces the
	 * last.
	 */
	private void showMessageInNotificationBar(int notificationMessageId) {
	
		String contentText = sysName + " - " + this.getString(notificationMessageId);
		RemoteViews customView = new RemoteViews(getPackageName(), R.layout.push_message_view);
		String title = getString(R.string.app_name);    			
							     		
		customView.setImageViewResource(R.id.custom_icon, R.mipmap.logo);
		customView.setTextViewText(R.id.tv_custom_title, title);
		customView.setTextViewText(R.id.tv_custom_content, contentText);
		
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		// Time is rendered as year/month/day hour:minute in the device's current time zone.
		String timestring = now.format("%Y/%m/%d %H:%M");
		
     	customView.setTextViewText(R.id.tv_custom_time, timestring);
     			
		Intent resultIntent = new Intent(ActivityNotificationDialog.this, DeviceListActivity.class);
		PendingIntent pendingResultIntent = PendingIntent.getActivity(
				ActivityNotificationDialog.this,
				requestCode,
				resultIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(ActivityNotificationDialog.this);
		builder.setContent(customView);
		builder.setContentIntent(pendingResultIntent);
		builder.setSmallIcon(R.mipmap.logo);
		builder.setWhen(System.currentTimeMillis());
		
		Notification notification = builder.build();
		// DEFAULT_ALL adds the system's default sound, vibration and lights to the custom view.
		notification.defaults = Notification.DEFAULT_ALL;
		manager.notify(notifyId_RVDP, notification);
	}

	private static final int notifyId_RVDP = 102;

	/**
	 * Relies on mRingtone and mVibrator having been created by onResume, which always runs before
	 * onPause.
	 */
	private void stopAllSpecialEffects() {
		if(mRingtone.isPlaying()) {
			mRingtone.stop();
		}
		if(mVibrator.hasVibrator()) {
			mVibrator.cancel();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onPause", "ActivityNotificationDialog");
		
		// Stopping the timer means no ticks, cancel checks or timeout happen while the dialog is
		// not in the foreground.
		timerRefresh.stopTimer();
		
		// The wake lock is re-acquired only through setupInInitialStage, so after a pause the
		// screen is no longer forced on.
		if(mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		
		stopAllSpecialEffects();
	}

	/**
	 * A new alert reaching the running dialog replaces the intent, so getIntent returns the new
	 * extras. The timeout, answer and cancel state are then reset before setupInInitialStage
	 * reloads the device and re-wakes the screen.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onNewIntent", "ActivityNotificationDialog");
		setIntent(intent);
		onNewIntent = true;		
		timerRefreshCount = 0;
		NoOneAnswer = true;
		cancelAudioNotification = false;
		setupInInitialStage();
	}

	@Override
	protected void onRestart() {
		super.onRestart();		
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onRestart", "ActivityNotificationDialog");
		
		// onStart follows onRestart. If the phone is unlocked and no new alert arrived since
		// onStop, clearing calledFromGCM makes onStart redirect to the device list.
		KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		boolean isPhoneLocked = km.inKeyguardRestrictedInputMode();
		
		Log.v(TAG, "isPhoneLocked = " + isPhoneLocked);
		
		if(!isPhoneLocked) {
			if(!onNewIntent) {
				calledFromGCM = false;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onDestroy", "ActivityNotificationDialog");
		if(mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		// Clearing these makes later cancel calls no-ops, and makes a later start without
		// startAudioNotification redirect.
		currentDid = null;
		calledFromGCM = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugName.Debug(DebugName.ACTIVITY_LIFE_CYCLE, "onStop", "ActivityNotificationDialog");
		// Cleared here so onRestart can tell whether startAudioNotification or onNewIntent ran
		// after this stop.
		onNewIntent = false;

		KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		boolean isPhoneLocked = km.inKeyguardRestrictedInputMode();
		// On an unlocked phone, leaving the screen ends the alert. While locked, the dialog is
		// kept so it can be shown again over the keyguard.
		if(!isPhoneLocked) {
			calledFromGCM = false;
			finish();
		}
	}

	private void playVibrator() {
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);	
		// The pattern waits 1000 ms, vibrates 10 ms, pauses 100 ms and vibrates 100 ms. Repeat
		// index 0 loops it until cancel().
		mVibrator.vibrate(new long[]{1000, 10, 100, 100}, 0);
	}
	
	private void getDataFromPreviousActivity() {
		// Reads the launching intent's extras, where absent keys yield null. Setting currentDid
		// here is what lets cancelAudioNotification match this device.
		Bundle dataBundle = getIntent().getExtras();
		sysName = dataBundle.getString("sysName", null);
		sysDID  = dataBundle.getString("sysDID", null);		
		currentDid = sysDID;
		notifyMessage = dataBundle.getString("notifyMessage", null);
		
		txvDeviceName.setText(sysName);
	}

	private void wakeupMonitor() {
		Window window = getWindow();

	    // These flags show the window above the keyguard, turn the screen on, and keep it on while
	    // the window is visible.
	    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. The lock is released in onPause or
		// onDestroy.
		mWakeLock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenOn");
		mWakeLock.acquire();
	}

	private void playRingtone() {
		
		// Uses the system default ringtone; a new Ringtone is created on each resume and stopped
		// in onPause.
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		mRingtone = RingtoneManager.getRingtone(this, uri);
		mRingtone.play();
	}
	
	private void playCallingAnimation() {
	}
	
	private void findView() {
		
		txvDeviceName = (TextView) findViewById(R.id.txvDeviceName); 
		imgvCalling = (ImageView) findViewById(R.id.imgvCalling); 
		
		btnOpen = (Button) findViewById(R.id.btnOpen);
		btnOpen.setOnClickListener(openLiveViewOnClickListener);
		
		btnClose = (Button) findViewById(R.id.btnClose);
		// Dismissing counts as answered, so no notification is posted. Clearing calledFromGCM
		// stops a later restart from showing the alert again.
		btnClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
				NoOneAnswer = false;
				calledFromGCM = false;
				
				moveTaskToBack(true);
				finish();
			}
		});

		AVLoadingIndicatorView avLoadingIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.avLoadingIndicatorView);
		avLoadingIndicatorView.smoothToShow();
	}
	
	/**
	 * Open counts as answered and goes straight to this device's live view.
	 */
	View.OnClickListener openLiveViewOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {			
			NoOneAnswer = false;
			gotoSpecificLiveView();
		}
	};

	/**
	 * Passes sysDID and EnterLiveViewType 1 to DeviceListActivity. FLAG_ACTIVITY_CLEAR_TOP clears
	 * activities above an existing DeviceListActivity in the task.
	 */
	private void gotoSpecificLiveView() {
		DebugName.Debug(DebugName.AUDIO_NOTIFICATION, "gotoSpecificLiveView", "ActivityNotificationDialog");
						
		Intent intent = new Intent(ActivityNotificationDialog.this, DeviceListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Bundle dataBundle = new Bundle();
		dataBundle.putString("sysDID", sysDID);
		dataBundle.putInt("EnterLiveViewType", 1);
		
		intent.putExtras(dataBundle);
		startActivity(intent);
		
		finish();
	}

	private void gotoActivityMain() {	
		// finish() only schedules closing, so the startActivity below still runs from this
		// context.
		finish();
		
		DebugName.Debug(DebugName.AUDIO_NOTIFICATION, "gotoActivityMain", "ActivityNotificationDialog");
		Intent intent = new Intent(ActivityNotificationDialog.this, DeviceListActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Sets the flags before the dialog is launched, so onStart lets it show and onRestart keeps
	 * it. It neither starts the activity nor sets currentDid.
	 */
	public static void startAudioNotification(String did) {
		calledFromGCM = true;
		cancelAudioNotification = false;		
		onNewIntent = true;
	}

	/**
	 * A null DID, or one other than the device currently alerting, is ignored. A match takes
	 * effect on the next timer tick.
	 */
	public static void cancelAudioNotification(String did) {
		if(did == null) {
			return;
		}
		
		if(did.equals(currentDid)) {
			cancelAudioNotification = true;
		}
	}

	@Override
	public void onTimerUpdate() {
		// On tick 30, currentDid is cleared and an unanswered alert posts "no one answered" and
		// closes. On every other tick, a pending cancel marks the alert answered, posts the
		// "answering" message and closes. For example, a cancel set during tick 12 closes the
		// dialog on tick 13.
		timerRefreshCount++;
		
		if(timerRefreshCount == 30) {
			currentDid = null;
			
			if(NoOneAnswer) {
				showMessageInNotificationBar(R.string.no_one_answered_the_doorbell);			
				
				calledFromGCM = false;
				moveTaskToBack(true);
				finish();				
			}

		} else {
			if(cancelAudioNotification) {
				NoOneAnswer = false;				
				showMessageInNotificationBar(R.string.doorbell_answering);
					
				moveTaskToBack(true);
				finish();
			}
			
		}
	}
}
