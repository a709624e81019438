/*
 * Sends the UDP broadcast that UDPBroadcastReceiver handles and runs the UDPJobIntentService it
 * starts, then checks notifications, duplicate dropping and doorbell calls. setUp resets the
 * service's statics, stores one camera named Gate under DID, and sets up ActivityManager so that
 * the app's task shows the device list and its process is in the background. The second test
 * overrides only the process importance, making it foreground. push is the shared path: it
 * broadcasts, starts the queued service by hand and waits for that service to stop itself.
 */
package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.old.ActivityNotificationDialog;
import com.lorsatec.sdk.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** PushCast pushes through UDPBroadcastReceiver and UDPJobIntentService. */
@RunWith(RobolectricTestRunner.class)
public class UDPPushTest {
	private static final String DID = "UDPT-270001-ABCDE";
	private Application app;
	/**
	 * Shadow of the system notification manager; size counts the notifications currently posted.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// a fresh process: the service's statics at their first values
		ReflectionHelpers.setStaticField(UDPJobIntentService.class, "notifyId", 101);
		ReflectionHelpers.setStaticField(UDPJobIntentService.class, "lastEventSeq", null);
		ContentValues camera = new ContentValues();
		camera.put("cam_name", "Gate");
		// Stored encoded, as the database keeps IDs, so the service's lookup of DID finds this row
		// and its name.
		camera.put("dev_id1", DatabaseHelper.encodeString(DID));
		camera.put("view_pwd", DatabaseHelper.encodeString("123456"));
		camera.put("reserv1", "");
		DatabaseHelper.insert(app, "TabCameras", camera);
		// as the phone tells it: the app's task shows the device list, and the app is in the background
		ComponentName deviceList = new ComponentName(app, DeviceListActivity.class);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The same device list component is both base and top of the running task and of the app
		// task.
		task.baseActivity = task.topActivity = deviceList;
		ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
		recent.baseActivity = recent.topActivity = deviceList;
		ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
		shadowOf(appTask).setTaskInfo(recent);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				Process.myPid(), new String[] {app.getPackageName()});
		// Cached importance marks the process as background; in that state the motion push below
		// posts a notification.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(List.of(task));
		shadowOf(am).setAppTasks(List.of(appTask));
		shadowOf(am).setProcesses(List.of(process));
	}

	@Test
	public void pushCastPostsNotificationDropsRepeatAndRingsDoorbell() throws Exception {
		push(DID + " motion", "1", "7");
		assertEquals(1, notifications.size());
		assertEquals("Notify", notifications.getNotification(101).getChannelId());
		// The content is the camera name, " - ", and the message with the DID removed: "Gate" + "
		// - " + " motion", which gives the double space.
		assertEquals("Gate -  motion", ((TextView) notifications.getNotification(101).contentView
				.apply(app, new FrameLayout(app)).findViewById(R.id.tv_custom_content)).getText().toString());
		// Firing the content intent and idling starts the device list with the camera's DID as
		// sysDID.
		notifications.getNotification(101).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(DID, opened.getStringExtra("sysDID"));

		// The same sequence number 7 a second time is dropped: still one notification and no
		// activity started.
		push(DID + " motion", "1", "7");
		assertEquals(1, notifications.size());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Event type 44 with a new sequence number starts the call screen rather than posting a
		// notification, so the count stays at 1.
		push(DID + " visitor", "44", "8");
		Intent ring = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityNotificationDialog.class.getName(), ring.getComponent().getClassName());
		assertEquals(DID, ring.getStringExtra("sysDID"));
		// The service sets this static flag, which the call screen reads.
		assertTrue(ActivityNotificationDialog.calledFromGCM);
		assertEquals(1, notifications.size());
	}

	@Test
	public void doorbellRingsWhileTheDeviceListIsOnTop() throws Exception {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				Process.myPid(), new String[] {app.getPackageName()});
		// With a foreground process, a doorbell push starts the call screen and posts nothing.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

		push(DID + " visitor", "44", "9");
		assertEquals(ActivityNotificationDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, notifications.size());
	}

	/** Sends the PushCast broadcast and runs the service it starts, as the phone does. */
	private void push(String msg, String eventType, String seq) throws InterruptedException {
		Bundle payload = new Bundle();
		payload.putString("msg", msg);
		payload.putString("event_type", eventType);
		payload.putString("event_seq", seq);
		// Sent time is set to now, as a fresh push would carry.
		payload.putLong("google.sent_time", System.currentTimeMillis());
		app.sendBroadcast(new Intent("com.jcloud.notification.UDP_BROADCAST").setPackage(app.getPackageName())
				.putExtra("PushCastPayload", payload));
		// Idling delivers the broadcast to the receiver, which queues the service start.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		// Robolectric does not run started services on its own; this creates the service with the
		// receiver's intent and sends it a start command.
		Service service = Robolectric.buildService(UDPJobIntentService.class, start).create().startCommand(0, 1).get();
		long end = System.currentTimeMillis() + 10_000;
		// The service works off the main thread and stops itself when done, so this polls for up
		// to 10 s while idling the main looper for posted work; on timeout the loop just ends and
		// the assertions that follow fail.
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Runs anything posted just before the service stopped.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
