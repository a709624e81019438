/*
 * Runs the device list's admin password prompts and the advanced settings screen against
 * CameraStandIn, which serves cameras on local ports from a properties file. Each test checks both
 * the screens and the settings the camera ends up holding. Every test calls start first: it may
 * add camera.2 lines, gives the served port to the P2P layer and stores the camera again through
 * the shared P2PDevManager. close takes down every activity, then the second connection if one was
 * made, the stored camera and the served cameras, in that order. Waits poll with waitFor, and
 * dialogs and toasts are read through Robolectric shadows.
 */
package com.lorsatec.omguardmonitor.gcm;

import static com.lorsatec.omguardmonitor.gcm.DISetupScreens.idle;
import static com.lorsatec.omguardmonitor.gcm.DISetupScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.lorsatec.omguardmonitor.gcm.old.ActivityScAdvancedSetting;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camera.CameraStandIn;

/**
 * The admin password asked by the device list's buttons, and the advanced settings
 * of the OV camera of stubs/camera/cameras.properties, which the camera stand-in (in-process, free
 * ports) reads and writes. The camera is stored and connected as the app does (P2PDevManager).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class AdminPasswordSettingsTest {
	/**
	 * The camera that start stores; the lines passed to start change its camera.2 entries.
	 */
	private static final String DID = "COLS-200002-FGHIJ";

	private final Context app = RuntimeEnvironment.getApplication();
	private CameraStandIn cameras;
	private P2PDevManager manager;
	private P2PDev device;
	/**
	 * The camera's position in the manager. It is also the adapter position of its row and the
	 * index extra that each started screen must carry.
	 */
	private int index;
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * A second connection to the same camera, set only by the lock test and stopped in close.
	 */
	private P2PDev otherPhone;

	/** Starts the cameras, with cameraLines ("key=value") added to the OV camera, and stores it. */
	private void start(String... cameraLines) throws IOException {
		// The default file is copied to a temporary one with each line added as camera.2.<line>,
		// so the default file itself is never changed.
		StringBuilder file = new StringBuilder(new String(Files.readAllBytes(Paths.get(CameraStandIn.DEFAULT_CAMERA_FILE)), StandardCharsets.UTF_8));
		for (String line : cameraLines) {
			file.append("\ncamera.2.").append(line);
		}
		Path cameraFile = Files.createTempFile("cameras", ".properties");
		Files.write(cameraFile, file.toString().getBytes(StandardCharsets.UTF_8));
		cameras = new CameraStandIn(cameraFile.toString());
		// Port 0 lets the server pick free ports. The chosen P2P port goes into pppp.port before
		// the manager and P2PDev are set up.
		cameras.start("127.0.0.1", 0, 0);
		System.setProperty("pppp.port", String.valueOf(cameras.p2pPort()));
		manager = P2PDevManager.Companion.getInstance(app);
		P2PDev.initAll();
		P2PDev.setNetworkAvailable(true);
		// the manager outlives a test; a camera an earlier test left is removed first
		manager.deleteDevice(DID);
		// The camera is stored with the view password the camera itself holds, so the app can
		// connect to it.
		manager.addDevice("Garden gate", DID, cameras.setting(DID, "viewPassword"));
		index = manager.getDeviceIndex(DID);
		device = manager.getDevice(index);
	}

	@After
	public void close() throws IOException {
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
		if (otherPhone != null) {
			otherPhone.stopConn(true);
		}
		manager.deleteDevice(DID);
		cameras.stop();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** The device list, with the camera connected; returns the camera's row. */
	private View deviceListRow() {
		DeviceListActivity list = open(DeviceListActivity.class, new Intent(app, DeviceListActivity.class));
		RecyclerView cameraList = list.findViewById(R.id.discreteScrollView);
		// Ready means the camera is connected, its row is bound and the row's settings button is
		// enabled; the row is searched by index.
		waitFor(() -> device.getConnInfo() >= P2PDev.CONN_INFO_CONNECTED && cameraList.findViewHolderForAdapterPosition(index) != null
				&& cameraList.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.imageBtnSetting).isEnabled());
		return cameraList.findViewHolderForAdapterPosition(index).itemView;
	}

	/** Types password into the admin password dialog and presses OK. */
	private void enterAdminPassword(String password) {
		// It acts on the latest dialog, so it must run right after the button that opens the admin
		// password dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editAdminPassword)).setText(password);
		dialog.findViewById(R.id.rightButtonLayout).performClick();
	}

	private void waitForToast(int text) {
		waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so the one-element array keeps what
	 * the lambda got. The intent must name the class and carry index as its index extra, read as
	 * -1 when absent.
	 */
	private Intent waitForStarted(Activity from, Class<?> type) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		assertEquals(index, started[0].getIntExtra("index", -1));
		return started[0];
	}

	@Test
	public void defaultAdminPasswordMustBeChangedBeforeAdvancedSettingsOpen() throws IOException {
		// The camera's admin password is set to the app's default code, so typing that code leads
		// to changing it first.
		start("adminPassword=" + app.getString(R.string.def_code));
		View row = deviceListRow();
		row.findViewById(R.id.imageBtnSetting).performClick();
		enterAdminPassword(app.getString(R.string.def_code));

		// the tip, then the new admin password
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.editAdminPassword) == null
				&& ShadowDialog.getLatestDialog().isShowing());
		// The tip is told apart from the password dialog because it has no editAdminPassword; its
		// right button opens the change dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.editTextNewPassword)).setText("Door#2468");
		((EditText) change.findViewById(R.id.editTextConfirmPassword)).setText("Door#2468");
		change.findViewById(R.id.rightButtonLayout).performClick();

		// Settings open only after the change, and the camera itself now holds the new password.
		waitForStarted((Activity) row.getContext(), ActivityScAdvancedSetting.class);
		assertEquals("Door#2468", cameras.setting(DID, "adminPassword"));
	}

	@Test
	public void wrongAdminPasswordIsRefused() throws IOException {
		start();
		View row = deviceListRow();
		row.findViewById(R.id.imageBtnSetting).performClick();
		enterAdminPassword("Gate#0000");
		// A wrong password only shows a toast; no activity may be started.
		waitForToast(R.string.wrong_admin_password);
		assertNull(shadowOf((Activity) row.getContext()).getNextStartedActivity());
	}

	@Test
	public void advancedSettingsInUseByAnotherPhoneAreLocked() throws IOException {
		start();
		// A second connection logs in with the view password and then the admin password. The
		// app's own admin login must then get the locked toast.
		otherPhone = new P2PDev();
		otherPhone.setDev_id1(DID);
		otherPhone.setView_pwd(cameras.setting(DID, "viewPassword"));
		otherPhone.assembleUID();
		otherPhone.startConn(0);
		waitFor(otherPhone::isAuthorized);
		otherPhone.authAdminPassword(cameras.setting(DID, "adminPassword"));

		View row = deviceListRow();
		row.findViewById(R.id.imageBtnSetting).performClick();
		enterAdminPassword(cameras.setting(DID, "adminPassword"));
		waitForToast(R.string.toast_adv_set_locked_by_other_user);
	}

	@Test
	public void diButtonAsksAdminPasswordThenOpensDISetup() throws IOException {
		start();
		View row = deviceListRow();
		row.findViewById(R.id.imageBtnDISetup).performClick();
		// An empty password gives the send failure toast and a wrong one the wrong password toast.
		// Only the camera's own password starts DISetupActivity.
		enterAdminPassword("");
		waitForToast(R.string.tips_fail_send_command);
		row.findViewById(R.id.imageBtnDISetup).performClick();
		enterAdminPassword("Gate#0000");
		waitForToast(R.string.wrong_admin_password);
		row.findViewById(R.id.imageBtnDISetup).performClick();
		enterAdminPassword(cameras.setting(DID, "adminPassword"));
		waitForStarted((Activity) row.getContext(), DISetupActivity.class);
	}

	/** The advanced settings as the admin password dialog opens them, once they have read the camera. */
	private ActivityScAdvancedSetting advancedSettings() {
		// The camera is connected and authorised before the screen opens, and the screen is given
		// only the index extra.
		device.startConn(0);
		waitFor(device::isAuthorized);
		return open(ActivityScAdvancedSetting.class,
				new Intent(app, ActivityScAdvancedSetting.class).putExtra("index", index));
	}

	/**
	 * The fragment in fragmentMain; row and panel search inside it.
	 */
	static Fragment landscape(Activity settings) {
		return settings.getFragmentManager().findFragmentById(R.id.fragmentMain);
	}

	/** The panel the advanced settings show on the right. */
	static View panel(Activity settings) {
		return landscape(settings).getChildFragmentManager().findFragmentById(R.id.fragmentOperateZone).getView();
	}

	/** The list row with the title text (every group opened). */
	static View row(Activity settings, int title) {
		// Every group is expanded first so that its child rows exist. The wait then scans the
		// shown children for a textViewContent equal to the title; contentEquals is used because
		// getText returns a CharSequence.
		ExpandableListView list = landscape(settings).getView().findViewById(R.id.expandableListView);
		for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
			list.expandGroup(group);
		}
		View[] found = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView text = list.getChildAt(i).findViewById(R.id.textViewContent);
				if (text != null && settings.getString(title).contentEquals(text.getText())) {
					found[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static void tapRow(Activity settings, int title) {
		ExpandableListView list = landscape(settings).getView().findViewById(R.id.expandableListView);
		View row = row(settings, title);
		// performItemClick needs the flat position and item id of the row that was found.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	private static void typePasswords(View panel, String old, String password, String confirm) {
		((EditText) panel.findViewById(R.id.editTextOldPassword)).setText(old);
		((EditText) panel.findViewById(R.id.editTextNewPassword)).setText(password);
		((EditText) panel.findViewById(R.id.editTextConfirmPassword)).setText(confirm);
		// Save is pressed at once; the outcome is read from toasts and from the camera.
		panel.findViewById(R.id.btnSave).performClick();
	}

	/**
	 * The latest dialog counts as the loading dialog, which holds only while no other dialog has
	 * opened since.
	 */
	private static Dialog loading() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void advancedSettingsReadAndWriteTheCamera() throws IOException {
		start();
		ActivityScAdvancedSetting settings = advancedSettings();
		waitFor(() -> !loading().isShowing());
		// read: the SD overwrite switch shows the camera's value
		CheckBox overwrite = row(settings, R.string.txtOverwriteSDCard).findViewById(R.id.checkBoxExtended);
		// Checked means the camera's own value was read before loading ended.
		assertTrue(overwrite.isChecked());

		// frame rate: the camera's 15 fps is the second choice; 30 fps is written back
		tapRow(settings, R.string.video_framerate);
		ListView choices = panel(settings).findViewById(R.id.listViewContent);
		waitFor(() -> choices.getChildCount() == 3);
		// Child 1 of the three is checked; item 2 is then clicked, with id 2, and saved.
		assertTrue(((CheckBox) choices.getChildAt(1).findViewById(R.id.checkBoxChoice)).isChecked());
		choices.performItemClick(choices.getChildAt(2), 2, 2);
		panel(settings).findViewById(R.id.btnSave).performClick();
		waitForToast(R.string.tips_save7);
		assertEquals("30", cameras.setting(DID, "frameRate"));

		// security code: the camera and the database keep the new one
		tapRow(settings, R.string.txtDevPasswd);
		// The toasts are reset, so the wait cannot pass on the earlier tips_save7.
		ShadowToast.reset();
		// The old code typed is the view password the camera holds now.
		typePasswords(panel(settings), cameras.setting(DID, "viewPassword"), "Garden#2025", "Garden#2025");
		waitForToast(R.string.tips_save7);
		assertEquals("Garden#2025", cameras.setting(DID, "viewPassword"));
		// The first database row is taken as this camera's, and it must decode to the new code.
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor c = db.loadAll();
		assertTrue(c.moveToFirst());
		assertEquals("Garden#2025", DatabaseHelper.decodeString(c.getString(c.getColumnIndexOrThrow(DatabaseHelper.COLUMN_VIEW_PWD))));
		c.close();
		db.close();

		// a switch writes at once
		ShadowToast.reset();
		// Turning the switch off writes 0 to autoDeleteRecords with no Save press.
		overwrite.performClick();
		waitForToast(R.string.tips_save7);
		assertEquals("0", cameras.setting(DID, "autoDeleteRecords"));

		// the frame rate needs a restart: back reboots the camera, then the screen closes
		settings.onBackPressed();
		// Back shows the rebooting message in the loading dialog, the camera counts one reboot,
		// and only then does the screen finish.
		waitFor(() -> loading().isShowing() && app.getString(R.string.sc_system_rebooting)
				.equals(((TextView) loading().findViewById(R.id.textViewMessage)).getText().toString()));
		waitFor(() -> "1".equals(cameras.setting(DID, "reboots")));
		waitFor(settings::isFinishing);
	}

	@Test
	public void passwordRulesGiveTheirMessages() throws Exception {
		start();
		ActivityScAdvancedSetting settings = advancedSettings();
		waitFor(() -> !loading().isShowing());
		String admin = cameras.setting(DID, "adminPassword");
		// the admin password panel is the first one shown
		typePasswords(panel(settings), admin, "", "");
		waitForToast(R.string.tips_all_columns_need_to_be_filled);
		typePasswords(panel(settings), admin, "Gate#1111", "Gate#2222");
		waitForToast(R.string.tips_new_admin_passwords_do_not_match);
		typePasswords(panel(settings), admin, app.getString(R.string.def_code), app.getString(R.string.def_code));
		waitForToast(R.string.tips_new_passwords_the_same_as_default);
		typePasswords(panel(settings), "Gate#0000", "Gate#1111", "Gate#1111");
		waitForToast(R.string.tips_fail_set_admin_password);
		assertEquals(admin, cameras.setting(DID, "adminPassword"));
		typePasswords(panel(settings), admin, "Gate#1111", "Gate#1111");
		waitForToast(R.string.tips_save7);
		assertEquals("Gate#1111", cameras.setting(DID, "adminPassword"));
		// the screen is left before the camera's answer is handled; the answer still ends the wait
		ShadowToast.reset();
		typePasswords(panel(settings), "Gate#1111", "Gate#3333", "Gate#3333");
		// Polls every 20 ms, for up to 10 s, until the camera has stored the new password, and
		// only then pauses the screen.
		for (long end = System.currentTimeMillis() + 10000; !"Gate#3333".equals(cameras.setting(DID, "adminPassword")); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		// The settings screen is the last controller opened. Its toast must still come while it is
		// paused, and after resume no loading dialog may remain.
		controllers.get(controllers.size() - 1).pause();
		waitForToast(R.string.tips_save7);
		controllers.get(controllers.size() - 1).resume();
		assertFalse(loading().isShowing());

		// The security code panel, given a wrong old code, shows the set-password failure.
		tapRow(settings, R.string.txtDevPasswd);
		typePasswords(panel(settings), "Garden#0000", "Garden#2025", "Garden#2025");
		waitForToast(R.string.tips_fail_set_password);
	}

	@Test
	public void cameraNotAnsweringTimesOut() throws IOException {
		// With unanswered=5 added, the loading dialog must stay until 15 s of main looper time
		// pass, then close with the timeout toast.
		start("unanswered=5");
		advancedSettings();
		assertTrue(loading().isShowing());
		// idleFor moves the main looper's clock forward, so the timeout fires without a real 15 s
		// wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertFalse(loading().isShowing());
		assertEquals(app.getString(R.string.advance_setting_timeout), ShadowToast.getTextOfLatestToast());
	}
}
