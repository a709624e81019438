/*
 * Tests live view of a camera reached from the device list. It covers the picture, the sound,
 * video and talk buttons, snapshots, recording, door and DI unlocks with an admin password, the
 * default-password change and a failed connection. storeCamera copies the CameraStandIn properties
 * into a temporary file with changes, starts the cameras on free ports and stores one camera in
 * the P2PDevManager. tapCard opens the list, waits for the camera to connect or fail and taps its
 * card. startNext then starts the activity the list asked for, moving the list to the background.
 * Results are checked on screen and in the camera's own settings through camera.
 */
package com.lorsatec.omguardmonitor.gcm;

import static com.lorsatec.omguardmonitor.gcm.EventListTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.ui.TouchedView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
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
import phone.SdCard;

/**
 * A camera of the camera stand-in (started here on free ports) is stored as the app
 * stores it, the device list connects it, and a tap on its card opens live view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewActivityTest {
	private static final String FRONT = "LSTA-100001-ABCDE";
	private static final String GARDEN = "COLS-200002-FGHIJ";

	private CameraStandIn cameras;
	private final Context context = RuntimeEnvironment.getApplication();
	private P2PDevManager manager;
	/**
	 * Activities in start order; in every test index 0 is the device list that tapCard starts,
	 * which startNext relies on.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	/** Starts the stand-in's cameras with settings changed ("camera.1.key=value") and stores did. */
	private P2PDev storeCamera(String did, String viewPassword, String... settings) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(CameraStandIn.DEFAULT_CAMERA_FILE)) {
			properties.load(in);
		}
		// Both frame rates are set before the caller's settings are applied, so a setting passed
		// in can still override them.
		properties.setProperty("camera.1.frameRate", "5");
		properties.setProperty("camera.2.frameRate", "5");
		for (String setting : settings) {
			// Splits at the first '=', so "camera.2.di.0.name=Gate" gives the key
			// camera.2.di.0.name and the value Gate, and a value may itself contain '='.
			properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		File file = File.createTempFile("cameras", ".properties");
		// deleteOnExit removes the temporary file when the JVM ends.
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		cameras = new CameraStandIn(file.getPath());
		cameras.start("127.0.0.1", 0, 0);
		System.setProperty("pppp.port", String.valueOf(cameras.p2pPort()));
		P2PDev.initAll();
		manager = P2PDevManager.Companion.getInstance(context);
		// The manager comes from getInstance and may hold devices from an earlier test; deleting
		// index 0 until none are left empties it.
		while (manager.getDevicesCount() > 0) {
			manager.deleteDevice(0, false);
		}
		// The name is always "Front door", whichever DID is stored.
		manager.addDevice("Front door", did, viewPassword);
		// the OV series asks for the card's picture only after 1 s of uptime; the test clock starts near 0
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return manager.getDevice(0);
	}

	@After
	public void stopCameras() throws Exception {
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
		// manager and cameras stay null if storeCamera failed before setting them, hence the
		// checks.
		while (manager != null && manager.getDevicesCount() > 0) {
			manager.deleteDevice(0, false);
		}
		if (cameras != null) {
			cameras.stop();
		}
	}

	private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Opens the activity the device list started, the list going to the background as on a phone. */
	private <T extends Activity> T startNext(Class<T> activityClass, DeviceListActivity list) {
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(activityClass.getName(), next.getComponent().getClassName());
		// The list is taken out, paused before the new activity starts and stopped after it
		// resumes, the order a phone uses. It is then put back at index 0 so teardown still
		// destroys it.
		ActivityController<?> listController = controllers.remove(0);
		listController.pause();
		T activity = start(activityClass, next);
		listController.stop();
		controllers.add(0, listController);
		return activity;
	}

	/** The device list, once the camera is connected (or has failed), with its card tapped. */
	private DeviceListActivity tapCard(P2PDev device, boolean waitAuthorized) throws InterruptedException {
		DeviceListActivity list = start(DeviceListActivity.class, new Intent(context, DeviceListActivity.class));
		if (waitAuthorized) {
			// A snapshot together with no pending real-picture fetch is the sign that the camera
			// connected and answered.
			await("picture on the card", () -> device.getSnapshot() != null && !device.isGetRealPic());
		} else {
			// When no connection is expected, waits for the wrong-DID state instead.
			await("connection failed", () -> device.getConnInfo() == P2PDev.CONN_INFO_CONNECT_WRONG_DID);
		}
		RecyclerView cards = list.findViewById(R.id.discreteScrollView);
		cards.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Idles so whatever the tap posts, an activity start or a dialog, has happened before
		// returning.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private LiveViewActivity openLiveView(P2PDev device) throws InterruptedException {
		LiveViewActivity live = startNext(LiveViewActivity.class, tapCard(device, true));
		TouchedView display = live.findViewById(R.id.touchViewSwDisplay);
		// Waits for the first drawn frame, so tests can read its pixels at once.
		await("first picture", () -> display.getLastFrame() != null);
		return live;
	}

	private String camera(String did, String key) {
		return cameras.setting(did, key);
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the door button, types the password into the dialog and confirms it. Returns the
	 * answering toast; the reset ensures only this answer is read.
	 */
	private String enterAdminPassword(LiveViewActivity live, int doorButton, String password) throws InterruptedException {
		live.findViewById(doorButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editAdminPassword)).setText(password);
		ShadowToast.reset();
		click(dialog, R.id.rightButtonLayout);
		await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void liveViewShowsPictureAndTogglesReachCamera() throws Exception {
		P2PDev device = storeCamera(FRONT, "Front#2024", "camera.1.viewPassword=Front#2024");
		LiveViewActivity live = openLiveView(device);

		Bitmap picture = ((TouchedView) live.findViewById(R.id.touchViewSwDisplay)).getLastFrame();
		assertEquals(640, picture.getWidth());
		// The mask drops alpha, so the check says the pixel at (320, 100) is not black.
		assertNotEquals(0, picture.getPixel(320, 100) & 0xFFFFFF);
		assertTrue(live.findViewById(R.id.imageBtnSound).isEnabled());

		// Two seconds of looper time pass before the long click, so the info text has frame and
		// data rates to show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		live.findViewById(R.id.layoutInformationBar).performLongClick();
		TextView moreInfo = live.findViewById(R.id.textViewMoreInfo);
		assertEquals(View.VISIBLE, moreInfo.getVisibility());
		// Expects text with N=1 followed by a value ending in FPS and one ending in /s.
		assertTrue(moreInfo.getText().toString(), moreInfo.getText().toString().matches(".+, N=1, .+FPS, .+/s"));

		// The test expects audio to be on once live view opens; the button then turns it off.
		await("audio on", () -> "1".equals(camera(FRONT, "audio")));
		live.findViewById(R.id.imageBtnSound).performClick();
		await("audio off", () -> "0".equals(camera(FRONT, "audio")));
		live.findViewById(R.id.imageBtnVideo).performClick();
		await("video off", () -> "0".equals(camera(FRONT, "video")));
		live.findViewById(R.id.imageBtnIntercom).performClick();
		// talk of "1" plus a non-empty talkBytes shows that talk audio reached the camera.
		await("talk audio", () -> "1".equals(camera(FRONT, "talk")) && !camera(FRONT, "talkBytes").isEmpty());
	}

	@Test
	public void notAuthorizedKeepsControlsOffAndShowsRetry() throws Exception {
		// A DID the cameras do not serve, so tapCard waits for the wrong-DID state.
		P2PDev device = storeCamera("LSTA-999999-ZZZZZ", "123456");
		LiveViewActivity live = startNext(LiveViewActivity.class, tapCard(device, false));

		assertFalse(live.findViewById(R.id.imageBtnSound).isEnabled());
		assertFalse(live.findViewById(R.id.imageBtnDoorOpen1).isEnabled());
		// 16 seconds of looper time pass before the retry text is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals(View.VISIBLE, live.findViewById(R.id.textViewRetryConnect).getVisibility());
	}

	@Test
	public void defaultPasswordIsChangedThenLiveViewOpens() throws Exception {
		P2PDev device = storeCamera(FRONT, "123456");
		DeviceListActivity list = tapCard(device, true);
		// The camera keeps "123456" as its view password; the first dialog is confirmed, then the
		// second takes the new password twice.
		click(ShadowDialog.getLatestDialog(), R.id.rightButtonLayout);
		Dialog change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.editTextNewPassword)).setText("Door#77");
		((EditText) change.findViewById(R.id.editTextConfirmPassword)).setText("Door#77");
		click(change, R.id.rightButtonLayout);

		// Waits for the list to record a started activity, which here comes after the password
		// change.
		await("live view", () -> shadowOf(list).peekNextStartedActivity() != null);
		startNext(LiveViewActivity.class, list);
		assertEquals("Door#77", camera(FRONT, "viewPassword"));
		assertEquals("Door#77", device.getView_pwd());
		DatabaseHelper db = new DatabaseHelper(context);
		try (Cursor c = db.loadAll()) {
			c.moveToFirst();
			// Column 5 of the first stored row holds the view password, read back through
			// decodeString.
			assertEquals("Door#77", DatabaseHelper.decodeString(c.getString(5)));
		}
		db.close();
	}

	@Test
	public void mismatchedNewPasswordsAreRefused() throws Exception {
		P2PDev device = storeCamera(FRONT, "123456");
		tapCard(device, true);
		click(ShadowDialog.getLatestDialog(), R.id.rightButtonLayout);
		Dialog change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.editTextNewPassword)).setText("Door#77");
		((EditText) change.findViewById(R.id.editTextConfirmPassword)).setText("Door#78");
		click(change, R.id.rightButtonLayout);

		assertEquals(context.getString(R.string.tips_new_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
		// The camera still has "123456", so the mismatched passwords were not sent.
		assertEquals("123456", camera(FRONT, "viewPassword"));
	}

	@Test
	public void snapshotIsWrittenToSdCardSnapshotFolder() throws Exception {
		P2PDev device = storeCamera(FRONT, "Front#2024", "camera.1.viewPassword=Front#2024");
		LiveViewActivity live = openLiveView(device);
		// without a grant to the card's tree (Android 15 gives no storage-volume access intent)
		live.findViewById(R.id.imageBtnSnapshot).performClick();
		assertEquals(context.getString(R.string.tips_no_sdcard), ShadowToast.getTextOfLatestToast());

		File card = Files.createTempDirectory("sdcard").toFile();
		// Installs a card rooted in a new temporary folder, so the snapshot has somewhere to go.
		SdCard.install(context, card);
		live.findViewById(R.id.imageBtnSnapshot).performClick();
		assertEquals(context.getString(R.string.tips_screenshot_successful), ShadowToast.getTextOfLatestToast());
		// the next snapshot goes into the folder the first one made
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second of looper time passes between the shots, and the check below expects two
		// separate files.
		live.findViewById(R.id.imageBtnSnapshot).performClick();
		assertEquals(context.getString(R.string.tips_screenshot_successful), ShadowToast.getTextOfLatestToast());
		File[] shots = new File(card, "snapshot").listFiles();
		assertEquals(2, shots.length);
		// Names are an 8-digit date, an underscore, a 6-digit time, another underscore and a
		// number, ending in .jpg.
		assertTrue(shots[0].getName(), shots[0].getName().matches("\\d{8}_\\d{6}_\\d+\\.jpg"));
		// The saved JPEG decodes at the 640-pixel width of the live picture.
		assertEquals(640, BitmapFactory.decodeStream(new FileInputStream(shots[0])).getWidth());
	}

	@Test
	public void recordStartsRecordingAndShowsIcon() throws Exception {
		P2PDev device = storeCamera(FRONT, "Front#2024", "camera.1.viewPassword=Front#2024");
		LiveViewActivity live = openLiveView(device);
		// Record is pressed only after the device reports its SD card available.
		await("SD card ready", () -> device.getSDCardStatus() == P2PDev.SD_CARD_STATUS_AVAILABLE);

		live.findViewById(R.id.imageBtnRecord).performClick();
		await("recording icon", () -> live.findViewById(R.id.imageViewRecording).getVisibility() == View.VISIBLE);
		assertEquals("1", camera(FRONT, "recording"));
		live.findViewById(R.id.imageBtnRecord).performClick();
		// A second press while recording answers with the recording tip toast.
		assertEquals(context.getString(R.string.tips_sdcard_recording), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void doorLocksOpenWithAdminPassword() throws Exception {
		P2PDev device = storeCamera(FRONT, "Front#2024", "camera.1.viewPassword=Front#2024");
		LiveViewActivity live = openLiveView(device);

		assertEquals(context.getString(R.string.access_granted), enterAdminPassword(live, R.id.imageBtnDoorOpen1, "admin123"));
		assertEquals(context.getString(R.string.access_granted), enterAdminPassword(live, R.id.imageBtnDoorOpen2, "admin123"));
		// Both doors opened with admin123, and the camera's door1Opened and door2Opened flags
		// confirm each unlock.
		assertEquals("1", camera(FRONT, "door1Opened"));
		assertEquals("1", camera(FRONT, "door2Opened"));
	}

	@Test
	public void wrongAdminPasswordIsRefused() throws Exception {
		P2PDev device = storeCamera(FRONT, "Front#2024", "camera.1.viewPassword=Front#2024");
		LiveViewActivity live = openLiveView(device);

		assertEquals(context.getString(R.string.wrong_admin_password), enterAdminPassword(live, R.id.imageBtnDoorOpen1, "admin"));
		// Empty rather than "0": a refused password sets nothing on the camera.
		assertEquals("", camera(FRONT, "door1Opened"));
	}

	@Test
	public void diOpenButtonAsksAdminPasswordAndOpensUnlockDi() throws Exception {
		// Adds one DI input to the second camera, with sn 1, name Gate and relayTime 5.
		P2PDev device = storeCamera(GARDEN, "Garden#2024", "camera.2.di.0.sn=1", "camera.2.di.0.name=Gate", "camera.2.di.0.relayTime=5");
		// Index 0 selects that DI as the door chime unlock before live view opens.
		manager.setDoorChimeUnlockIndex(device, 0);
		LiveViewActivity live = openLiveView(device);

		View diOpen = live.findViewById(R.id.imageBtnDIDoorOpen);
		// The button is awaited because it becomes visible only after live view has opened.
		await("DI-open button", () -> diOpen.getVisibility() == View.VISIBLE);
		// "123456" is refused and "Gate#5678" is granted on the same DI button.
		assertEquals(context.getString(R.string.wrong_admin_password), enterAdminPassword(live, R.id.imageBtnDIDoorOpen, "123456"));
		assertEquals(context.getString(R.string.access_granted), enterAdminPassword(live, R.id.imageBtnDIDoorOpen, "Gate#5678"));
	}
}
