/*
 * Sends GCM broadcasts to the app as the push sender would, then checks the notifications, the
 * screen they open, the ringing dialog and the push registration. setUp grants the sender
 * permission, installs Sounds, resets two statics of GCMJobIntentService and stores one camera row
 * in TabCameras, so pushes naming that DID find a camera name. push broadcasts the intent, idles
 * the main looper so the receiver runs, then runs the job work queued through JobSchedulerHost.
 * The service has therefore finished before any check reads its result.
 */
package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cloud.CloudStandIn;

import phone.JobSchedulerHost;
import phone.Sounds;

/** GCM pushes through GCMBroadcastReceiver and the job service GCMJobIntentService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobSchedulerHost.class)
public class GCMPushTest {
	private static final String DID = "GCMT-260001-ABCDE";
	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the sender of GCM pushes holds this permission
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		Sounds.install(app);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// a fresh process: the service's statics at their first values
		ReflectionHelpers.setStaticField(GCMJobIntentService.class, "mLastTime", 0L);
		// 101 is the id the first test expects for the first notification, and 102 for the next
		// one.
		ReflectionHelpers.setStaticField(GCMJobIntentService.class, "notifyId", 101);
		ContentValues camera = new ContentValues();
		camera.put("cam_name", "Front door");
		// The DID and password are stored through the database's own encodeString.
		camera.put("dev_id1", DatabaseHelper.encodeString(DID));
		camera.put("view_pwd", DatabaseHelper.encodeString("123456"));
		camera.put("reserv1", "");
		DatabaseHelper.insert(app, "TabCameras", camera);
	}

	@Test
	public void pushPostsNotificationOpeningDeviceListAndDoorbellRings() throws Exception {
		push(DID + " motion", "1");
		push(DID + " motion", "1");
		// Two pushes for the stored DID give two notifications, ids 101 and 102.
		assertEquals(2, notifications.size());
		Notification first = notifications.getNotification(101);
		assertEquals("Notify", first.getChannelId());
		// The camera name, then " - ", then msg with the DID cut off. Here msg is DID + " motion",
		// leaving " motion", so the text has two spaces: "Front door -  motion".
		assertEquals("Front door -  motion", text(first, R.id.tv_custom_content));
		assertEquals(Notification.DEFAULT_ALL, first.defaults);
		assertEquals(0, notifications.getNotification(102).defaults); // within 2 s: no second sound

		// Sending the PendingIntent records the started activity; the idle lets queued work run
		// before it is read.
		first.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(DID, opened.getStringExtra("sysDID"));

		// A DID missing from the database and a message with no DID post nothing, so the count
		// stays at 2.
		push("ZZZZ-999999-ZZZZZ motion", "1");
		push("motion", "1");
		assertEquals(2, notifications.size());

		// the doorbell rings while the app is in the background; event 94 ends the call
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				Process.myPid(), new String[] {app.getPackageName()});
		// IMPORTANCE_CACHED makes the only listed process look like a background app.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		push(DID + " visitor", "44");
		// Event 44 with the app in the background starts ActivityNotificationDialog rather than
		// only posting.
		Intent ring = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityNotificationDialog.class.getName(), ring.getComponent().getClassName());
		ActivityNotificationDialog dialog = Robolectric.buildActivity(ActivityNotificationDialog.class, ring).setup().get();
		assertEquals("Front door", ((TextView) dialog.findViewById(R.id.txvDeviceName)).getText().toString());
		push(DID, "94");
		// One second of looper time lets delayed work after event 94 run before the finish check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void notificationsOffPostNothing() throws Exception {
		((MainApplication) app).setPreference("key_gcm_notification_switch", "value_off");
		push(DID + " motion", "1");
		assertEquals(0, notifications.size());
	}

	/** Each start of the device list registers with the push server once the phone's push client gave an id. */
	@Test
	public void appStartRegistersThePhoneAndItsCamerasWithThePushServer() throws Exception {
		CloudStandIn cloud = new CloudStandIn(CloudStandIn.DEFAULT_FILE);
		cloud.start("127.0.0.1", 0);
		System.setProperty("push.server", cloud.baseUrl());
		try {
			PackageInfo pushClient = new PackageInfo();
			pushClient.packageName = "com.google.android.gsf";
			// Installed so the app finds the push client package.
			shadowOf(app.getPackageManager()).installPackage(pushClient);
			Robolectric.buildActivity(DeviceListActivity.class).setup();
			// the first start only asks the push client for an id; its answer is stored
			assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
			// The REGISTRATION broadcast carries token-1, which later appears as the key of the
			// push mappings.
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
					.setPackage(app.getPackageName()).putExtra("registration_id", "token-1"));
			shadowOf(Looper.getMainLooper()).idle();
			JobSchedulerHost.runQueuedWork();
			// Nothing reaches the push server on the first start.
			assertTrue(cloud.pushMappings().isEmpty());

			Robolectric.buildActivity(DeviceListActivity.class).setup();
			// The second start, with the id stored, registers token-1 for the one stored camera.
			CameraJobs.await("push registration", () -> !cloud.pushMappings().isEmpty());
			assertEquals(Map.of("token-1", Set.of(DID)), cloud.pushMappings());
		} finally {
			// In finally, with the cloud server stopped and push.server cleared, so later tests
			// start from default state.
			CameraJobs.resetDevManager();
			cloud.stop();
			System.clearProperty("push.server");
		}
	}

	private void push(String msg, String eventType) throws InterruptedException {
		// Category and package are set to the app, so the broadcast reaches only this app's
		// receiver; sent_time is the current time.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtra("msg", msg).putExtra("event_type", eventType)
				.putExtra("google.sent_time", System.currentTimeMillis());
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the work the receiver queued, so the notification exists when push returns.
		JobSchedulerHost.runQueuedWork();
	}

	private String text(Notification notification, int id) {
		// Applies the notification's RemoteViews into a throwaway FrameLayout to get real views,
		// then reads one TextView's text.
		return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
	}
}
