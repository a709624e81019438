/*
 * Exercises the doorbell call screen as the push path opens it: ring calls startAudioNotification
 * for DID and then builds the activity from call's intent. The tests check that the screen rings
 * and vibrates, that Open leads through the device list to live view, that Close ends the call,
 * and that the 30 s timeout posts a missed-call notification. They also check that a second ring
 * restarts that timeout and that a start without the push flag sends the user to the device list.
 * Sounds is installed before each test, and the device manager is reset after each one.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.CameraJobs;
import com.lorsatec.omguardmonitor.gcm.DeviceListActivity;
import com.lorsatec.omguardmonitor.gcm.LiveViewActivity;
import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import phone.Sounds;

/** The doorbell call screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNotificationDialogTest {
	private static final String DID = "BELL-280001-ABCDE";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Installs sound support before each test, ahead of any ring.
		Sounds.install(app);
	}

	@After
	public void stopDevices() throws Exception {
		// P2PDevManager is a process-wide singleton; resetting it keeps devices added in one test
		// out of the next.
		CameraJobs.resetDevManager();
	}

	@Test
	public void ringsAndOpenGoesToLiveViewOfThatCamera() {
		P2PDevManager devices = P2PDevManager.Companion.getInstance(app);
		// Registered so the screen can show the camera's name and the device list can find its
		// index.
		devices.addDevice("Door", DID, "123456");
		ActivityNotificationDialog dialog = ring();
		assertEquals("Door", ((TextView) dialog.findViewById(R.id.txvDeviceName)).getText().toString());
		// The ringtone is held in a private field, read here by reflection.
		assertTrue(((Ringtone) ReflectionHelpers.getField(dialog, "mRingtone")).isPlaying());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		dialog.findViewById(R.id.btnOpen).performClick();
		assertTrue(dialog.isFinishing());
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(DID, list.getStringExtra("sysDID"));
		// Built from the intent it was given, the device list starts live view by itself for the
		// DID it carries.
		Robolectric.buildActivity(DeviceListActivity.class, list).setup();
		Intent liveView = shadowOf(app).getNextStartedActivity();
		assertEquals(LiveViewActivity.class.getName(), liveView.getComponent().getClassName());
		assertEquals(devices.getDeviceIndex(DID), liveView.getIntExtra("index", -1));
		// Live view is told to cancel any other visitor call still ringing.
		assertTrue(liveView.getBooleanExtra("cancelOtherVisitorCalling", false));
	}

	@Test
	public void closeEndsTheCall() {
		ActivityNotificationDialog dialog = ring();
		dialog.findViewById(R.id.btnClose).performClick();
		assertTrue(dialog.isFinishing());
		// Close clears the flag the push path set.
		assertFalse(ActivityNotificationDialog.calledFromGCM);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unansweredFor30sPostsMissedCall() {
		ActivityNotificationDialog dialog = ring();
		// Moves the clock to the 30 s mark, where an unanswered call gives up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(dialog.isFinishing());
		// The missed call is posted under notification id 102.
		Notification missed = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(102);
		assertEquals("Door - No one answered the doorbell", ((TextView) missed.contentView.apply(app, new FrameLayout(app))
				.findViewById(R.id.tv_custom_content)).getText().toString());
	}

	@Test
	public void aSecondRingGetsItsOwn30s() {
		ActivityNotificationDialog.startAudioNotification(DID);
		ActivityController<ActivityNotificationDialog> call = Robolectric.buildActivity(ActivityNotificationDialog.class, call()).setup();
		// First ring at 0 s; the second arrives at 20 s through newIntent. At 40 s, 10 s past the
		// first ring's timeout, the screen is still open, so the new intent restarted the 30 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		ActivityNotificationDialog.startAudioNotification(DID);
		call.newIntent(call());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertFalse(call.get().isFinishing());
	}

	@Test
	public void startedWithoutPushGoesToDeviceList() {
		// Without the flag the push path sets, the screen finishes at once and opens the device
		// list.
		ActivityNotificationDialog.calledFromGCM = false;
		ActivityNotificationDialog dialog = Robolectric.buildActivity(ActivityNotificationDialog.class, call()).setup().get();
		assertTrue(dialog.isFinishing());
		assertEquals(DeviceListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The call screen as GCMJobIntentService starts it for a doorbell push. */
	private ActivityNotificationDialog ring() {
		ActivityNotificationDialog.startAudioNotification(DID);
		return Robolectric.buildActivity(ActivityNotificationDialog.class, call()).setup().get();
	}

	private Intent call() {
		// Started from outside an activity, hence a new task; the extras carry the name, the
		// message and the DID that the screen reads.
		return new Intent(app, ActivityNotificationDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("sysName", "Door").putExtra("notifyMessage", DID + " visitor").putExtra("sysDID", DID);
	}
}
