/*
 * Drives the add-device wizard under Robolectric, opened either from the device list's card or
 * from an empty intent, and checks what it stores in the database and what it broadcasts. setUp
 * starts CameraJobs and tearDown stops it only after every activity opened here has been paused,
 * stopped and destroyed. Screens move on by clicking views by id and then running idle. Results
 * that arrive later, such as the LAN search dialog or a connected card, are polled with await. A
 * stored camera is found by comparing the DID column with DatabaseHelper.encodeString of the plain
 * DID.
 */
package com.lorsatec.omguardmonitor.gcm;

import static com.lorsatec.omguardmonitor.gcm.CameraJobs.await;
import static com.lorsatec.omguardmonitor.gcm.CameraJobs.card;
import static com.lorsatec.omguardmonitor.gcm.CameraJobs.idle;
import static com.lorsatec.omguardmonitor.gcm.CameraJobs.shows;
import static com.lorsatec.omguardmonitor.gcm.CameraJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;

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

import java.util.ArrayList;
import java.util.List;

/** The add-device wizard stores a camera found by LAN search or typed in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddCameraTest {
	/**
	 * Shared helper for every test; its context is used both for the database and for resource
	 * strings.
	 */
	private final CameraJobs jobs = new CameraJobs();
	/**
	 * Every controller built here, so tearDown can take each activity down.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * The wizard activity in which tap and type look up views; each test sets it before calling
	 * them.
	 */
	private Activity wizard;

	@Before
	public void setUp() throws Exception {
		jobs.start();
	}

	@After
	public void tearDown() throws Exception {
		// Activities are destroyed in the order they were opened, and before CameraJobs stops.
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
		jobs.stop();
	}

	/**
	 * setup() creates, starts and resumes the activity; its controller is kept for tearDown.
	 */
	private <T extends Activity> T open(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/**
	 * idle runs after the click, so the screen it leads to is in place before the next lookup.
	 */
	private void tap(int id) {
		wizard.findViewById(id).performClick();
		idle();
	}

	private void type(int id, String text) {
		((EditText) wizard.findViewById(id)).setText(text);
	}

	/** Home "Search device ID", TurnOnDevice Yes; the LAN search's list of cameras. */
	private ListView searchDevices() throws InterruptedException {
		tap(R.id.btnSearchDeviceID);
		tap(R.id.btnYes);
		// The search result shows up later, so the wait needs the latest dialog to be showing and
		// to hold a ListView; the list is then looked up again in that same dialog.
		await("LAN search result", () -> ShadowDialog.getLatestDialog().isShowing()
				&& listView(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
		return listView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/**
	 * Depth-first search for the first ListView in a view tree; null means none yet, which await
	 * treats as not ready.
	 */
	private static ListView listView(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = listView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** SearchExistDevice "manual input". */
	private void manualInput() throws InterruptedException {
		searchDevices();
		// The right button of the search result dialog leads to typing a DID by hand.
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout).performClick();
		idle();
	}

	/** ManualInputExistDeviceId: a DID, then a typed name and the password. */
	private void typeDidNamePassword(String did, String name, String password) {
		type(R.id.editDeviceId, did);
		tap(R.id.btnNext);
		// btnManualInput chooses a typed name on the name screen before the name field is filled.
		tap(R.id.btnManualInput);
		type(R.id.editDeviceName, name);
		tap(R.id.btnNext);
		type(R.id.editDevicePassword, password);
		tap(R.id.btnNext);
	}

	/** The stored row of did: name, DID and password columns as stored. */
	private String[] storedRow(String did) {
		// Every row is scanned because the DID column holds the encoded value. The result is
		// {name, encoded DID, encoded password}, or null when no row matches, and the helper is
		// closed even if reading throws.
		DatabaseHelper helper = new DatabaseHelper(jobs.context);
		try (Cursor c = helper.loadAll()) {
			while (c.moveToNext()) {
				String storedDid = c.getString(c.getColumnIndexOrThrow(DatabaseHelper.COLUMN_DEV_ID1));
				if (storedDid.equals(DatabaseHelper.encodeString(did))) {
					return new String[]{c.getString(c.getColumnIndexOrThrow(DatabaseHelper.COLUMN_CAM_NAME)), storedDid,
							c.getString(c.getColumnIndexOrThrow(DatabaseHelper.COLUMN_VIEW_PWD))};
				}
			}
		} finally {
			helper.close();
		}
		return null;
	}

	private void assertStoredAndPaired(String name, String did, String password) {
		String[] row = storedRow(did);
		assertNotNull(row);
		assertEquals(name, row[0]);
		// The DID and the password must be stored encoded and not as typed, and the password
		// column must equal encodeString of the password.
		assertNotEquals(did, row[1]);
		assertEquals(DatabaseHelper.encodeString(password), row[2]);
		assertNotEquals(password, row[2]);
		Intent pair = null;
		// Of all broadcasts sent, the last one with this action and this DID is kept, and its
		// msgType must be pair.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.astralink.home.broadcast.mqtt.VDP".equals(intent.getAction()) && did.equals(intent.getStringExtra("DID"))) {
				pair = intent;
			}
		}
		assertNotNull(pair);
		assertEquals("pair", pair.getStringExtra("msgType"));
	}

	@Test
	public void addsCameraFoundByLanSearchFromTheDeviceList() throws Exception {
		// A camera is stored first, so the search list can be checked for leaving it out.
		jobs.store("Front door", CameraJobs.BASE_DID, "123456");
		ActivityController<DeviceListActivity> listController = Robolectric.buildActivity(DeviceListActivity.class).setup();
		controllers.add(listController);
		RecyclerView list = listController.get().findViewById(R.id.discreteScrollView);
		// Robolectric does not launch started activities, so the intent from card 1 is taken and
		// opened by hand, with the list paused and stopped behind it.
		card(list, 1).performClick();
		Intent add = shadowOf(listController.get()).getNextStartedActivity();
		listController.pause().stop();
		wizard = open(AddDeviceActivity.class, add);

		// not on Wi-Fi
		tap(R.id.btnSearchDeviceID);
		// Not yet on Wi-Fi, the search shows the Wi-Fi tip. Its left button closes it, and joining
		// a network lets the next search run.
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), jobs.context.getString(R.string.tips_wifi_not_connected)));
		ShadowDialog.getLatestDialog().findViewById(R.id.leftButtonLayout).performClick();
		jobs.joinWifi("HomeNet");

		// the camera already added is not listed
		ListView found = searchDevices();
		// Each adapter item is a SearchLAN_Result. Their DIDs show that the stored camera is
		// absent and give the position of OV_DID to click.
		List<String> dids = new ArrayList<>();
		for (int i = 0; i < found.getAdapter().getCount(); i++) {
			dids.add(((SearchLAN_Result) found.getAdapter().getItem(i)).getDevId());
		}
		assertFalse(dids.contains(CameraJobs.BASE_DID));
		found.performItemClick(null, dids.indexOf(CameraJobs.OV_DID), 0);
		idle();

		// The preset that the stored name "Back door" comes from.
		tap(R.id.radioButtonBackDoor);
		tap(R.id.btnNext);
		// an empty password goes nowhere
		tap(R.id.btnNext);
		// The password field still on screen and no stored row prove that Next did nothing.
		assertNotNull(wizard.findViewById(R.id.editDevicePassword));
		assertEquals(null, storedRow(CameraJobs.OV_DID));
		type(R.id.editDevicePassword, "Garden#2024");
		tap(R.id.btnNext);

		// After a valid password the setup wizard text shows and the row is stored and paired; OK
		// then finishes the wizard.
		assertTrue(shows(wizard.getWindow().getDecorView(), jobs.context.getString(R.string.setup_wizard)));
		assertStoredAndPaired("Back door", CameraJobs.OV_DID, "Garden#2024");
		tap(R.id.btnOK);
		assertTrue(wizard.isFinishing());

		// Back in the foreground, card 1 must show the new name and the "Live view" status, which
		// may take a while, so it is polled.
		listController.restart().resume();
		await("new card connected", () -> "Back door".equals(text(card(list, 1), R.id.textViewCameraName))
				&& "Live view".equals(text(card(list, 1), R.id.textViewCameraStatus)));
	}

	@Test
	public void addsCameraByTypedDid() throws Exception {
		jobs.joinWifi("HomeNet");
		wizard = open(AddDeviceActivity.class, new Intent());
		manualInput();

		// Next only for a DID of the form XXXX-000000-XXXXX
		type(R.id.editDeviceId, "COLS-20002-FGHIJ");
		// The middle group has five digits instead of six, so Next stays disabled.
		assertFalse(wizard.findViewById(R.id.btnNext).isEnabled());
		typeDidNamePassword(CameraJobs.OV_DID, "Garden gate", "Garden#2024");

		assertTrue(shows(wizard.getWindow().getDecorView(), jobs.context.getString(R.string.setup_wizard)));
		assertStoredAndPaired("Garden gate", CameraJobs.OV_DID, "Garden#2024");
	}

	@Test
	public void typedDidAlreadyAddedIsRefused() throws Exception {
		// The same DID is already stored as "Back door". The alert must show, and the old name and
		// the single row must stay.
		jobs.store("Back door", CameraJobs.OV_DID, "Garden#2024");
		jobs.joinWifi("HomeNet");
		wizard = open(AddDeviceActivity.class, new Intent());

		manualInput();
		typeDidNamePassword(CameraJobs.OV_DID, "Garden gate", "Garden#2024");

		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(shows(alert.getWindow().getDecorView(), jobs.context.getString(R.string.tips_same_did)));
		assertEquals("Back door", storedRow(CameraJobs.OV_DID)[0]);
		assertEquals(1, new DatabaseHelper(jobs.context).getCount());
	}
}
