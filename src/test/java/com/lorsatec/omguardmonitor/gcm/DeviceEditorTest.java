/*
 * Tests the device editor screens against CameraStandIn on free local ports, starting each test
 * from a reset P2PDevManager. One test opens the editor from the device list, edits a camera's
 * name, DID and password, and checks the stored row and a reconnect under the new DID. Another
 * drags the first row below the second and checks that the database order changes only on pause. A
 * third deletes cameras with and without keeping saved files, checks the unpair broadcast, and
 * checks that removing the last camera finishes the editor. Every activity goes into controllers
 * so stop can tear each one down.
 */
package com.lorsatec.omguardmonitor.gcm;

import static com.lorsatec.omguardmonitor.gcm.CameraJobs.await;
import static com.lorsatec.omguardmonitor.gcm.CameraJobs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.omguardmonitor.gcm.fragment.DeviceEditorFragment;
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.woxthebox.draglistview.DragListView;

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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import camera.CameraStandIn;

/** The device editor (edit, reorder by drag, delete) with the camera stand-in on free ports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceEditorTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every activity built through start, including those reached by startNext, so stop can
	 * destroy any still alive.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	private CameraStandIn cameras;
	private P2PDevManager manager;

	@Before
	public void start() throws Exception {
		cameras = new CameraStandIn(CameraStandIn.DEFAULT_CAMERA_FILE);
		cameras.start("127.0.0.1", 0, 0);
		// Port 0 lets the system choose, so the real P2P port is known only after start and is
		// handed on through the pppp.port property.
		System.setProperty("pppp.port", String.valueOf(cameras.p2pPort()));
		// P2PDevManager and the editor's sort flag live for the whole test JVM: start as a fresh app
		CameraJobs.resetDevManager();
		DeviceEditorFragment.Companion.setNeedSortDatabase(false);
		manager = P2PDevManager.Companion.getInstance(context);
	}

	@After
	public void stop() throws Exception {
		for (ActivityController<?> controller : controllers) {
			// Activities already destroyed are skipped; the others go through pause, stop and
			// destroy in lifecycle order.
			if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
		}
		// Reset again so a later test or test class finds no cameras left over from this one.
		CameraJobs.resetDevManager();
		cameras.stop();
		P2PDev.deinitAll();
	}

	@Test
	public void editSavesNameDidPasswordAndReconnects() throws Exception {
		manager.addDevice("Front door", "LSTA-100001-ABCDE", "123456");
		P2PDev camera = manager.getDevice(0);
		ActivityController<DeviceListActivity> list = start(DeviceListActivity.class, new Intent());
		// The camera must be connected before the edit, so the drop of the connection after saving
		// can be seen.
		await("connected", () -> camera.getConnInfo() >= P2PDev.CONN_INFO_CONNECTED);

		list.get().findViewById(R.id.imgBtnRight1).performClick();
		Activity editor = startNext(list.get(), EditDeviceActivity.class);
		row(editor, 0).findViewById(R.id.devsEditorImgEdit).performClick();
		// The confirm dialog's right button asks for DeviceSettingActivity, which startNext then
		// builds.
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout).performClick();
		Activity setting = startNext(editor, DeviceSettingActivity.class);
		assertEquals("LSTA-100001-ABCDE", edit(setting, R.id.editDeviceId).getText().toString());

		// an empty field saves nothing
		edit(setting, R.id.editDevicePassword).setText("");
		setting.findViewById(R.id.btnSave).performClick();
		// Blanking the password leaves the stored row unchanged and the screen open.
		assertEquals("Front door|LSTA-100001-ABCDE|123456", storedRows());
		assertFalse(setting.isFinishing());

		edit(setting, R.id.editDeviceName).setText("Garden");
		edit(setting, R.id.editDeviceId).setText("COLS-200002-FGHIJ");
		edit(setting, R.id.editDevicePassword).setText("Garden#2024");
		setting.findViewById(R.id.btnSave).performClick();
		assertEquals("Garden|COLS-200002-FGHIJ|Garden#2024", storedRows());
		assertTrue(setting.isFinishing());
		// Saving new credentials ends the existing connection; the camera object itself stays the
		// same.
		assertFalse(camera.isConnected());

		// back on the device list the camera connects again, now with the new DID and password
		editor.finish();
		// The test relies on a pause and resume of the list to start connecting again, which it
		// then waits for.
		list.pause().resume();
		await("reconnected", () -> camera.getConnInfo() >= P2PDev.CONN_INFO_CONNECTED && camera.isConnected());
		// The same P2PDev object now carries the new DID.
		assertEquals("COLS-200002-FGHIJ", camera.getDev_id1());
	}

	@Test
	public void dragChangesOrderThatStandsAfterPause() throws Exception {
		manager.addDevice("Front door", "LSTA-100001-ABCDE", "123456");
		manager.addDevice("Back door", "COLS-200002-FGHIJ", "Garden#2024");
		ActivityController<EditDeviceActivity> editor = start(EditDeviceActivity.class, new Intent());

		// Drags row 0 onto row 1.
		drag(editor.get(), 0, 1);
		assertEquals("Back door", name(row(editor.get(), 0)));
		assertEquals("Front door", manager.getDevice(1).getCam_name());
		// The shown list and the manager are reordered at once, but the database still holds the
		// old order.
		assertEquals("Front door|LSTA-100001-ABCDE|123456\nBack door|COLS-200002-FGHIJ|Garden#2024", storedRows());

		editor.pause();
		// Pausing the editor writes the new order.
		assertEquals("Back door|COLS-200002-FGHIJ|Garden#2024\nFront door|LSTA-100001-ABCDE|123456", storedRows());
		// later changes reach the rows in their new places
		editor.resume();
		idle();
		row(editor.get(), 0).findViewById(R.id.devsEditorImgDel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout).performClick();
		// Deleting the new row 0 removes Back door, so the delete follows the dragged order.
		assertEquals("Front door|LSTA-100001-ABCDE|123456", storedRows());
	}

	@Test
	public void deleteKeepsOrRemovesFilesAndLastOneClosesEditor() throws Exception {
		manager.addDevice("Front door", "LSTA-100001-ABCDE", "123456");
		manager.addDevice("Back door", "COLS-200002-FGHIJ", "Garden#2024");
		File frontFile = savedFile(manager.getDevice(0));
		File backFile = savedFile(manager.getDevice(1));
		ActivityController<EditDeviceActivity> editor = start(EditDeviceActivity.class, new Intent());

		// keep saved files
		row(editor.get(), 0).findViewById(R.id.devsEditorImgDel).performClick();
		// Ticking cbKeepSavedFile before confirming keeps the camera's saved-file folder on disk.
		ShadowDialog.getLatestDialog().findViewById(R.id.cbKeepSavedFile).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout).performClick();
		idle();
		assertEquals("Back door|COLS-200002-FGHIJ|Garden#2024", storedRows());
		assertEquals("Back door", name(row(editor.get(), 0)));
		assertTrue(frontFile.exists());
		// Each delete ends with an unpair broadcast naming the removed DID.
		assertUnpair("LSTA-100001-ABCDE");
		assertFalse(editor.get().isFinishing());

		// the last camera, files not kept: the editor closes
		row(editor.get(), 0).findViewById(R.id.devsEditorImgDel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout).performClick();
		assertEquals("", storedRows());
		assertEquals(0, manager.getDevicesCount());
		// Without the tick, the saved file goes with the camera.
		assertFalse(backFile.exists());
		assertUnpair("COLS-200002-FGHIJ");
		assertTrue(editor.get().isFinishing());
	}

	private void assertUnpair(String did) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast is checked, so this must run straight after the delete it is
		// meant to check.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.astralink.home.broadcast.mqtt.VDP", last.getAction());
		assertEquals("unpair", last.getStringExtra("msgType"));
		assertEquals(did, last.getStringExtra("DID"));
	}

	/** A file downloaded from the camera's SD card, in its folder of saved files. */
	private static File savedFile(P2PDev camera) throws Exception {
		File file = new File(camera.getDownloadSDFileFolderPath(), "clip.mp4");
		// mkdirs returns false when the folder already exists, so either outcome is accepted as
		// long as the folder is there.
		assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
		// createNewFile fails if the file is already there, so a file left behind by an earlier
		// run would fail the test here.
		assertTrue(file.createNewFile());
		return file;
	}

	/** Touches row from's handle, moves onto row to and lets go, as a finger does. */
	private static void drag(Activity editor, int from, int to) {
		View handle = row(editor, from).findViewById(R.id.devsEditorImgSort);
		View target = row(editor, to);
		int[] at = new int[2];
		handle.getLocationInWindow(at);
		float x = at[0] + handle.getWidth() / 2f;
		float y = at[1] + handle.getHeight() / 2f;
		target.getLocationInWindow(at);
		// The drag starts at the handle's centre and ends three quarters down the target row,
		// below its middle.
		float toY = at[1] + target.getHeight() * 0.75f;
		View window = editor.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The move is spread over ten steps with the looper run before each; step 5, for example,
		// sits halfway, at y + (toY - y) / 2.
		for (int step = 1; step <= 10; step++) {
			idle();
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x, y + (toY - y) * step / 10, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
		// A full second of looper time lets the drop finish before any rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static View row(Activity editor, int position) {
		// Runs pending layout first; findViewHolderForAdapterPosition returns null for a row that
		// is not bound, and the next line would then throw.
		idle();
		RecyclerView rows = ((DragListView) editor.findViewById(R.id.drag_list_view)).getRecyclerView();
		return rows.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.devsEditorTv)).getText().toString();
	}

	/** The stored cameras in list order: name|DID|password a line. */
	private String storedRows() {
		StringBuilder rows = new StringBuilder();
		DatabaseHelper db = new DatabaseHelper(context);
		// Columns 1, 2 and 5 hold name, DID and password. DID and password are stored encoded and
		// decoded here, so they compare as plain text.
		try (Cursor c = db.loadAll()) {
			while (c.moveToNext()) {
				if (rows.length() > 0) rows.append('\n');
				rows.append(c.getString(1)).append('|').append(DatabaseHelper.decodeString(c.getString(2)))
						.append('|').append(DatabaseHelper.decodeString(c.getString(5)));
			}
		}
		db.close();
		return rows.toString();
	}

	private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume; idle then runs whatever that
		// work posted.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller;
	}

	/** Starts the activity the screen asked for, checking it is the expected one. */
	private <T extends Activity> T startNext(Activity from, Class<T> type) {
		// Robolectric records started intents instead of launching them, so the test reads the
		// intent, checks its target and builds that activity itself.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent).get();
	}

	private static EditText edit(Activity activity, int id) {
		return activity.findViewById(id);
	}
}
