package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import camera.CameraStandIn;

/**
 * What the camera job tests share: the camera stand-in on free ports of this machine (P2P and LAN
 * search settings pointed at it), a fresh P2PDevManager (its state lives for the whole test JVM),
 * the phone's Wi-Fi, cameras stored as the app stores them, and waiting for real network threads.
 */
public final class CameraJobs {
	static final String BASE_DID = "LSTA-100001-ABCDE";
	static final String OV_DID = "COLS-200002-FGHIJ";

	final Context context = RuntimeEnvironment.getApplication();
	CameraStandIn cameras;

	void start() throws Exception {
		// P2PDevManager keeps its devices and "initialized" for the process; start each test as
		// a first start of the app (SDK initialized, devices loaded from the database).
		resetDevManager();
		cameras = new CameraStandIn(CameraStandIn.DEFAULT_CAMERA_FILE);
		cameras.start("127.0.0.1", 0, 0);
		System.setProperty("pppp.port", String.valueOf(cameras.p2pPort()));
		System.setProperty("lansearch.address", "127.0.0.1");
		System.setProperty("lansearch.port", String.valueOf(cameras.lanSearchPort()));
	}

	void stop() throws Exception {
		resetDevManager();
		cameras.stop();
		P2PDev.deinitAll();
		System.clearProperty("lansearch.address");
		System.clearProperty("lansearch.port");
	}

	/** Starts a stopped stand-in again on the P2P port it had. */
	void startCamerasAgain() throws Exception {
		int port = cameras.p2pPort();
		cameras = new CameraStandIn(CameraStandIn.DEFAULT_CAMERA_FILE);
		cameras.start("127.0.0.1", port, 0);
	}

	/**
	 * Stops every device of the manager and waits for what they started: each connect thread, then
	 * what they queued on the manager's handler thread; only then empties the list, so no message
	 * of a previous test meets an emptied list there.
	 */
	public static void resetDevManager() throws Exception {
		Class<?> single = Class.forName(P2PDevManager.class.getName() + "$Single");
		List<P2PDev> devices = ReflectionHelpers.getStaticField(single, "deviceList");
		for (P2PDev device : devices) {
			Thread connect = ReflectionHelpers.getField(device, "m_threadConnect");
			device.stopConn(true);
			if (connect != null) {
				connect.join(20000);
				assertFalse("connect thread of " + device.getDev_id1() + " ended", connect.isAlive());
			}
		}
		Handler handler = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(single, "instance"), "handler");
		CountDownLatch drained = new CountDownLatch(1);
		if (handler.post(drained::countDown)) {
			assertTrue("manager's handler thread drained", drained.await(20, TimeUnit.SECONDS));
		}
		devices.clear();
		ReflectionHelpers.setStaticField(single, "initialized", false);
	}

	/** A camera row as the wizard writes it (DID and password encoded). */
	void store(String name, String did, String password) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_CAM_NAME, name);
		values.put(DatabaseHelper.COLUMN_DEV_ID1, DatabaseHelper.encodeString(did));
		values.put(DatabaseHelper.COLUMN_VIEW_PWD, DatabaseHelper.encodeString(password));
		values.put(DatabaseHelper.COLUMN_RESERV1, "");
		DatabaseHelper.insert(context, DatabaseHelper.TABLE_CAMERAS, values);
	}

	/** The phone joins a Wi-Fi network (connection info and the Wi-Fi network connected). */
	void joinWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
		shadowOf(cm).setActiveNetworkInfo(net);
	}

	/** Runs the main looper (and a frame) until the condition holds; network threads are real. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The device list's card at position, laid out. */
	static View card(RecyclerView list, int position) {
		list.scrollToPosition(position);
		idle();
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	/** Whether a view under root shows text. */
	static boolean shows(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static String text(View view, int id) {
		return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
	}
}
