/*
 * Checks what the device list shows for one stored camera by driving a real DeviceListActivity
 * under Robolectric, against cameras that CameraJobs starts before each test and stops after it.
 * Each test stores its camera with jobs.store before openDeviceList builds the activity, and
 * status and preview then read the first card of the carousel RecyclerView. The first test also
 * registers a P2PEventListener on the P2PDevManager from getInstance to record connection states,
 * and tearDown unregisters it.
 */
package com.lorsatec.omguardmonitor.gcm;

import static com.lorsatec.omguardmonitor.gcm.CameraJobs.await;
import static com.lorsatec.omguardmonitor.gcm.CameraJobs.card;
import static com.lorsatec.omguardmonitor.gcm.CameraJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.lorsatec.sdk.p2p.device.P2PDev;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The device list connects the stored cameras through P2PDevManager and shows each status. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceListStatusTest {
	/**
	 * Supplies the context, the cameras and the store call used below; setUp starts it and
	 * tearDown stops it.
	 */
	private final CameraJobs jobs = new CameraJobs();
	private ActivityController<DeviceListActivity> controller;
	private RecyclerView list;
	/**
	 * Null unless a test registers a listener; tearDown unregisters it only in that case.
	 */
	private P2PDevManager.P2PEventListener stateListener;

	@Before
	public void setUp() throws Exception {
		jobs.start();
	}

	@After
	public void tearDown() throws Exception {
		// Null when a test fails before openDeviceList, and then the lifecycle calls are skipped.
		if (controller != null) {
			// The activity is destroyed before jobs.stop, so it goes through pause, stop and
			// destroy while its cameras are still up.
			controller.pause().stop().destroy();
		}
		if (stateListener != null) {
			P2PDevManager.Companion.getInstance(jobs.context).unregisterListener(stateListener);
		}
		jobs.stop();
	}

	private void openDeviceList() {
		// setup runs create, start and resume; call this only after jobs.store, so the camera is
		// already stored when the activity starts.
		controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
		list = controller.get().findViewById(R.id.discreteScrollView);
	}

	private String status() {
		// Status text of the card at adapter position 0, the only card each test checks.
		return text(card(list, 0), R.id.textViewCameraStatus);
	}

	private Bitmap preview() {
		Drawable drawable = ((ImageView) card(list, 0).findViewById(R.id.imgViewPreview)).getDrawable();
		// Null while the ImageView holds no drawable or a drawable of another kind, so a poll can
		// wait for the picture.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	@Test
	public void storedCameraConnectsWithPictureGoesOffWithTheCameraAndRefreshReconnects() throws Exception {
		jobs.store("Front door", CameraJobs.BASE_DID, "123456");
		// A synchronized list, so additions from the listener and reads from the test thread
		// cannot race if they run on different threads.
		List<Integer> states = Collections.synchronizedList(new ArrayList<>());
		stateListener = new P2PDevManager.P2PEventListener() {
			@Override
			public void onStateChange(int position, int state) {
				states.add(state);
			}

			@Override
			public void onCommandRecieved(int position, int commandCode, Object obj) {
			}
		};
		// Registered before the activity opens, so the first CONNECTING state is recorded.
		P2PDevManager.Companion.getInstance(jobs.context).registerListener(stateListener);
		openDeviceList();

		assertEquals("Front door", text(card(list, 0), R.id.textViewCameraName));
		// Both must hold together: the status reads "Live view" and the card holds a bitmap.
		await("connected with its picture", () -> "Live view".equals(status()) && preview() != null);
		assertEquals(640, preview().getWidth());
		// indexOf returns the first occurrence of a state, or -1 if it is absent. If CONNECTED
		// never came, its index is -1 and no CONNECTING index can be below it, so this fails.
		// CONNECTING must therefore appear, and appear before the first CONNECTED.
		assertTrue(states.indexOf(P2PDev.CONN_INFO_CONNECTING) >= 0 && states.indexOf(P2PDev.CONN_INFO_CONNECTING) < states.indexOf(P2PDev.CONN_INFO_CONNECTED));
		assertTrue(card(list, 0).findViewById(R.id.imageBtnSetting).isEnabled());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.imgBtnRight2).getVisibility());

		// the camera goes away: its last picture stays, faded, and the buttons are off
		jobs.cameras.stop();
		// Alpha is the top byte of an ARGB pixel, so >>> 24 == 127 means the kept picture is drawn
		// about half transparent (127 of 255).
		await("disconnected", () -> !"Live view".equals(status()) && preview() != null
				&& preview().getPixel(0, 0) >>> 24 == 127);
		assertFalse(card(list, 0).findViewById(R.id.imageBtnSetting).isEnabled());
		// P2PDev's connect thread either retries (5005, waiting) or ends on the dropped session;
		// until then it idles and a refresh is not heard
		P2PDev device = P2PDevManager.Companion.getInstance(jobs.context).getDevice(0);
		await("connect thread retrying or over", () -> device.getConnInfo() == P2PDev.CONN_INFO_CONNECT_FAIL
				|| ReflectionHelpers.getField(device, "m_threadConnect") == null);

		// The cameras must answer again before refresh is pressed; otherwise the reconnect attempt
		// reaches nothing.
		jobs.startCamerasAgain();
		// imgBtnRight2 is the button whose visibility was checked earlier; clicking it is the
		// refresh.
		controller.get().findViewById(R.id.imgBtnRight2).performClick();
		await("reconnected", () -> "Live view".equals(status()));
	}

	@Test
	public void wrongPasswordShowsWrongPasswordStatus() throws Exception {
		// Stored with a view password the test expects the camera to reject.
		jobs.store("Back door", CameraJobs.OV_DID, "not the password");
		openDeviceList();

		await("wrong password", () -> "Wrong device password".equals(status()));
		View card = card(list, 0);
		// On a wrong password the preview shows the wrong-device background colour instead of a
		// picture.
		assertEquals(ContextCompat.getColor(jobs.context, R.color.deviceListStatusBackgrondWrongDevice),
				((ColorDrawable) card.findViewById(R.id.imgViewPreview).getBackground()).getColor());
		assertFalse(card.findViewById(R.id.imageBtnEventList).isEnabled());
	}

	@Test
	public void unknownDidShowsWrongDidStatus() throws Exception {
		// A DID the cameras do not serve, so the connection is expected to end in
		// CONN_INFO_CONNECT_WRONG_DID.
		jobs.store("Garage", "ZZZZ-999999-ZZZZZ", "123456");
		openDeviceList();

		// Checks the device state and the card text together; for a wrong DID the card still reads
		// plain "Disconnected".
		await("wrong DID", () -> P2PDevManager.Companion.getInstance(jobs.context).getDevice(0).getConnInfo() == P2PDev.CONN_INFO_CONNECT_WRONG_DID
				&& "Disconnected".equals(status()));
		View card = card(list, 0);
		assertEquals(ContextCompat.getColor(jobs.context, R.color.deviceListStatusBackgrondWrongDevice),
				((ColorDrawable) card.findViewById(R.id.imgViewPreview).getBackground()).getColor());
		assertFalse(card.findViewById(R.id.imageBtnDISetup).isEnabled());
	}
}
