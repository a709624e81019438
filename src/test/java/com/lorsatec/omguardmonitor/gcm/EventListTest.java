/*
 * Tests the event list that a connected camera's events button opens. The list has three sources:
 * the camera's card, files downloaded to the phone (radioSourceLocal) and a cloud drive
 * (radioSourceCloud). startCamera starts CameraStandIn on free ports, passes its P2P port through
 * the pppp.port property, empties the P2PDevManager and stores one camera. stopCamera destroys
 * every started activity, deletes the downloaded files and devices, then stops the cameras.
 * openEventList follows the path a user takes from DeviceListActivity. The static helpers await,
 * rows, event and row are package-visible, and LiveViewActivityTest imports await. Each test works
 * only through clicks, toasts and dialogs, then checks both the list and the counters the camera
 * keeps.
 */
package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.general.DateFormat;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.io.EventInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.CameraStandIn;
import cloud.CloudStandIn;

/**
 * A connected camera's events button opens the event list: the camera's SD card events,
 * downloaded into the phone's files, listed there too, and deleted on both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventListTest {
	/**
	 * DID of the one camera each test stores; cameras.setting reads that camera's counters by this
	 * key.
	 */
	static final String GARDEN = "COLS-200002-FGHIJ";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every activity started through start, so stopCamera can destroy them all.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	private CameraStandIn cameras;
	private P2PDevManager manager;
	private P2PDev device;

	@Before
	public void startCamera() throws Exception {
		cameras = new CameraStandIn(CameraStandIn.DEFAULT_CAMERA_FILE);
		// Port 0 lets the system choose free ports; p2pPort reports the chosen one for pppp.port.
		cameras.start("127.0.0.1", 0, 0);
		System.setProperty("pppp.port", String.valueOf(cameras.p2pPort()));
		// Called only after pppp.port is set, so that setup sees the chosen port.
		P2PDev.initAll();
		manager = P2PDevManager.Companion.getInstance(context);
		// The manager comes from getInstance and can still hold an earlier test's devices;
		// deleting index 0 until the count is zero empties it.
		while (manager.getDevicesCount() > 0) {
			manager.deleteDevice(0, false);
		}
		manager.addDevice("Garden", GARDEN, "Garden#2024");
		// the OV series asks for the card's picture only after 1 s of uptime
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		device = manager.getDevice(0);
	}

	@After
	public void stopCamera() throws Exception {
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
		// the phone's files stay for the whole test JVM
		File[] stored = new File(device.getDownloadSDFileFolderPath()).listFiles();
		// listFiles returns null when the folder does not exist, for example when nothing was
		// downloaded; the empty array makes the loop run zero times.
		for (File file : stored == null ? new File[0] : stored) {
			file.delete();
		}
		while (manager.getDevicesCount() > 0) {
			manager.deleteDevice(0, false);
		}
		// The cameras stop last, after the activities and devices that talk to them are gone.
		cameras.stop();
	}

	/**
	 * Polls for up to 20000 ms and fails with the given text on timeout. Between tries it idles
	 * the main looper so posted UI work runs, then sleeps 20 ms so background threads can
	 * progress. The final idle runs whatever the last check left queued, so the views are current
	 * when it returns.
	 */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Checked only after the condition has failed, so a condition that turns true on the
			// last try still passes.
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup runs create, start and resume; the controller is kept so teardown can destroy it.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** From the device list with the camera connected, its events button opens the event list. */
	EventListActivity openEventList() throws InterruptedException {
		DeviceListActivity list = start(DeviceListActivity.class, new Intent(context, DeviceListActivity.class));
		RecyclerView cards = list.findViewById(R.id.discreteScrollView);
		// Waits until the button is enabled and isGetRealPic is false, meaning no card-picture
		// fetch is still pending, before clicking.
		await("events button enabled", () -> cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageBtnEventList).isEnabled()
				&& !device.isGetRealPic());
		cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageBtnEventList).performClick();
		// Robolectric records a started intent without launching it, so the test checks the target
		// and starts EventListActivity itself.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), next.getComponent().getClassName());
		EventListActivity events = start(EventListActivity.class, next);
		// The tests expect three camera events; the delete test later sees eventsRemoved reach 3.
		await("camera events", () -> rows(events) == 3);
		return events;
	}

	CameraStandIn cameras() {
		return cameras;
	}

	P2PDev device() {
		return device;
	}

	static int rows(Activity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.listViewEvent)).getAdapter();
		// Returns -1 while no adapter is set. No await target equals -1, so waits keep polling
		// until the list is filled.
		return adapter == null ? -1 : adapter.getCount();
	}

	static EventInfo event(Activity activity, int position) {
		// Reads the item from the adapter, not from a drawn row, so any position can be read.
		return (EventInfo) ((ListView) activity.findViewById(R.id.listViewEvent)).getAdapter().getItem(position);
	}

	static View row(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.listViewEvent);
		// Binds a new, unattached row view through the adapter; the tests click the buttons on it.
		return list.getAdapter().getView(position, null, list);
	}

	private String download(Activity activity, int position) throws InterruptedException {
		// Cleared first so a toast from an earlier download is not mistaken for this result.
		ShadowToast.reset();
		row(activity, position).findViewById(R.id.btnDownload).performClick();
		await("download result", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private void deleteAll(Activity activity) {
		// Enters delete mode, selects every row and asks to delete; the idle lets the confirmation
		// dialog appear before it is fetched and confirmed with its right button.
		activity.findViewById(R.id.imgBtnRight1).performClick();
		activity.findViewById(R.id.checkBoxSelectAll).performClick();
		activity.findViewById(R.id.btnDelete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.rightButtonLayout).performClick();
	}

	@Test
	public void listsCameraEventsAndStoredFiles() throws Exception {
		EventListActivity events = openEventList();

		EventInfo newest = event(events, 0);
		View row = row(events, 0);
		// The date and time cells must match the SDK's local formatting of the event's UTC
		// milliseconds.
		assertEquals(DateFormat.getLocalDate(newest.getUtcTime()), ((TextView) row.findViewById(R.id.textViewDate)).getText().toString());
		assertEquals(DateFormat.getLocalTime(newest.getUtcTime()), ((TextView) row.findViewById(R.id.textViewTime)).getText().toString());
		assertEquals(1, newest.getEventType());

		assertEquals(context.getString(R.string.event_download_successful), download(events, 0));
		// The local path is built from the event's time, type and photo number, so the file is
		// found without listing the folder.
		File photo = new File(device.getDownloadSDFilePath(newest.getUtcTime(), newest.getEventType(), newest.getPhotoNumber()));
		assertTrue(photo.getPath(), photo.length() > 0);

		// Switches to the phone's files, where the single download must be the only row.
		events.findViewById(R.id.radioSourceLocal).performClick();
		await("stored files", () -> rows(events) == 1);
		// the name gives the time to the second
		assertEquals(newest.getUtcTime() / 1000, event(events, 0).getUtcTime() / 1000);
	}

	@Test
	public void fileAlreadyStoredGivesItsStatus() throws Exception {
		EventListActivity events = openEventList();
		assertEquals(context.getString(R.string.event_download_successful), download(events, 0));

		// The second download of the same row reports that the file exists, and the camera's
		// eventsSent counter staying at "1" shows nothing was sent again.
		assertEquals(context.getString(R.string.event_file_exist), download(events, 0));
		assertEquals("1", cameras.setting(GARDEN, "eventsSent"));
	}

	@Test
	public void deleteModeSelectAllDeletesOnCameraAndPhone() throws Exception {
		EventListActivity events = openEventList();
		assertEquals(context.getString(R.string.event_download_successful), download(events, 0));
		// The path is taken before the delete, while row 0 still exists; type 1 matches the newest
		// event's type checked in the first test.
		File photo = new File(device.getDownloadSDFilePath(event(events, 0).getUtcTime(), 1, event(events, 0).getPhotoNumber()));

		deleteAll(events);
		// eventsRemoved of "3" means all three camera events were deleted on the camera, and the
		// list must be empty too.
		await("camera events deleted", () -> "3".equals(cameras.setting(GARDEN, "eventsRemoved")) && rows(events) == 0);

		events.findViewById(R.id.radioSourceLocal).performClick();
		await("stored files", () -> rows(events) == 1);
		deleteAll(events);
		// Deleting in the local tab must remove the file itself, not only its row.
		await("stored file deleted", () -> !photo.exists() && rows(events) == 0);
		assertFalse(photo.exists());
	}

	@Test
	public void cloudTabListsTheDriveAndDeletesInIt() throws Exception {
		CloudStandIn cloud = new CloudStandIn(CloudStandIn.DEFAULT_FILE);
		// The cloud server takes a free port; cloud.domain carries its base URL and is cleared in
		// finally.
		cloud.start("127.0.0.1", 0);
		System.setProperty("cloud.domain", cloud.baseUrl());
		try {
			// the stand-in's sign-in page leads to the device list page, which the app signs in with
			HttpURLConnection signIn = (HttpURLConnection) new URL(cloud.baseUrl() + "/web/login").openConnection();
			// Redirects are not followed, so the Location header stays readable.
			signIn.setInstanceFollowRedirects(false);
			signIn.setDoOutput(true);
			try (OutputStream out = signIn.getOutputStream()) {
				// Form-encoded body, so the account and password are percent-escaped.
				out.write(("did=" + GARDEN + "&account=owner%40home.test&password=Cloud%232024").getBytes(StandardCharsets.UTF_8));
			}
			// Location holds a path, so the base URL is put in front of it.
			String devices = cloud.baseUrl() + signIn.getHeaderField("Location");
			JswOmgWebController controller = JswOmgWebController.getWebController(context, context.getString(R.string.config_cloud_server_domain));
			controller.saveWebInfoAndLogin(devices);
			// The test goes on only once isLogined reports true.
			await("signed in", controller::isLogined);

			EventListActivity events = openEventList();
			events.findViewById(R.id.radioSourceCloud).performClick();
			// Two drive files are expected before anything is deleted.
			await("drive files", () -> rows(events) == 2);

			// a row opens the playback screen, which shows the drive's photo
			row(events, 0).performClick();
			Intent next = shadowOf(events).getNextStartedActivity();
			// The playback intent names the drive the row came from.
			assertEquals("drive-1", next.getStringExtra("bindingDrive"));
			android.widget.ImageView picture = start(PlaybackActivity.class, next).findViewById(R.id.imageView);
			await("drive photo shown", () -> picture.getDrawable() != null);

			ListView list = events.findViewById(R.id.listViewEvent);
			// The adapter from before the delete, so the wait below can tell a fresh listing from
			// the old one.
			ListAdapter deleting = list.getAdapter();
			events.findViewById(R.id.imgBtnRight1).performClick();
			row(events, 0).findViewById(R.id.checkDelete).performClick();
			events.findViewById(R.id.btnDelete).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout).performClick();
			// listed again from the drive, into a new adapter, once the delete is done
			View loading = events.findViewById(R.id.progressBarLoading);
			// All three must hold: a new adapter, one row and the spinner gone. The check cannot
			// pass on the old list or halfway through loading.
			await("drive file deleted", () -> list.getAdapter() != deleting && rows(events) == 1 && loading.getVisibility() == View.GONE);

			// the drive lists the one left when the tab is opened again
			events.findViewById(R.id.radioSourceLocal).performClick();
			events.findViewById(R.id.radioSourceCloud).performClick();
			await("drive files again", () -> rows(events) == 1);
		} finally {
			// In finally, so a failed check neither leaves the server running nor leaves
			// cloud.domain set for later tests.
			cloud.stop();
			System.clearProperty("cloud.domain");
		}
	}
}
