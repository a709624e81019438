/*
 * Runs the add-camera wizard from the device list against CameraStandIn and AccessPointHttp, both
 * bound to loopback on free ports, with their ports and host passed on through system properties.
 * join sets every piece of Wi-Fi state the app reads for a given SSID and announces the change.
 * until idles the main looper and, when the app has asked to connect somewhere (shown by the DHCP
 * info object being replaced), completes that join. Tests move the wizard on either by clicking
 * its buttons or by posting WizardFlowEvents on the default EventBus, and they read the current
 * step through step. Every controller is kept so that teardown destroys it before the devices and
 * servers stop.
 */
package com.lorsatec.omguardmonitor.gcm.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.omguardmonitor.gcm.AddDeviceActivity;
import com.lorsatec.omguardmonitor.gcm.CameraJobs;
import com.lorsatec.omguardmonitor.gcm.DeviceListActivity;
import com.lorsatec.omguardmonitor.gcm.R;
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent;
import com.lorsatec.omguardmonitor.gcm.fragment.wizard.HomeFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.wizard.SelectDeviceNameFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.wizard.SetupCameraFailFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.wizard.SetupCameraSuccessfulFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.wizard.SetupNetworkFragment;
import com.lorsatec.omguardmonitor.gcm.fragment.wizard.TurnOnDevice2ApModeFragment;
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.lorsatec.omguardmonitor.gcm.model.WizardParameters;
import com.lorsatec.sdk.database.DatabaseHelper;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import camera.AccessPointHttp;
import camera.CameraStandIn;

/**
 * A camera added through its own Wi-Fi access point, with the camera stand-in (its access
 * point too) on free ports of this machine. The test plays the host's Wi-Fi: what the phone sees,
 * and joining a network the app asks for (as stubs/phone does).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddCameraThroughAccessPointTest {
	private static final String CAMERA_AP = "RVDP-300003", HOME = "HomeNet", NEW_DID = "LSTA-300003-KLMNO";

	private CameraStandIn cameras;
	private AccessPointHttp accessPoint;
	private Context app;
	private WifiManager wifi;
	/**
	 * The DhcpInfo that the last join installed; until compares by identity to notice that a
	 * reconnect replaced it.
	 */
	private DhcpInfo hostDhcp;
	/**
	 * Controllers to tear down; the wizard is inserted at index 0 so it is destroyed before the
	 * list and activities.get(0) is the wizard.
	 */
	private final List<ActivityController<?>> activities = new ArrayList<>();

	@Before
	public void start() throws Exception {
		cameras = new CameraStandIn(CameraStandIn.DEFAULT_CAMERA_FILE);
		// Port 0 lets the system pick free ports; the real ones are read back through p2pPort,
		// lanSearchPort and port.
		cameras.start("127.0.0.1", 0, 0);
		accessPoint = AccessPointHttp.start(cameras, "127.0.0.1", 0);
		System.setProperty("pppp.port", String.valueOf(cameras.p2pPort()));
		System.setProperty("lansearch.address", "127.0.0.1");
		System.setProperty("lorsatec.camera.ap.host", "127.0.0.1:" + accessPoint.port());
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		List<ScanResult> scan = new ArrayList<>();
		// HOME comes first and CAMERA_AP second, so scan.size() + 1 gives BSSIDs ending 01 and 02,
		// the same ones join assigns.
		for (String ssid : new String[] {HOME, CAMERA_AP}) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			r.BSSID = "02:00:00:00:00:0" + (scan.size() + 1);
			r.level = -50;
			r.frequency = 2437;
			r.capabilities = "[WPA2-PSK-CCMP][ESS]";
			scan.add(r);
		}
		shadowOf(wifi).setScanResults(scan);
		// The phone starts on the home network.
		join(HOME);
	}

	@After
	public void stop() throws Exception {
		// the wizard's steps stay on the process-wide EventBus until paused
		for (ActivityController<?> activity : activities) activity.pause().stop().destroy();
		CameraJobs.resetDevManager();
		accessPoint.close();
		cameras.stop();
	}

	/** The host joins ssid; a LAN search then reaches that network's devices. */
	private void join(String ssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(ssid.equals(HOME) ? "02:00:00:00:00:01" : "02:00:00:00:00:02");
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		// A fresh object on each join becomes the identity baseline that until watches.
		hostDhcp = new DhcpInfo();
		shadowOf(wifi).setDhcpInfo(hostDhcp);
		// On the camera's access point the LAN search goes to the access point's port; on any
		// other network it goes to the camera's LAN search port.
		System.setProperty("lansearch.port", String.valueOf(ssid.equals(CAMERA_AP) ? accessPoint.port() : cameras.lanSearchPort()));
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
		shadowOf(cm).setActiveNetworkInfo(net);
		// Announces the new network so the app's connectivity receivers react to it.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, net));
	}

	/**
	 * Lets main-thread work run; a connect the app asked for is joined (Robolectric's reconnect
	 * sets the SSID and, last, new DHCP info).
	 */
	private void until(BooleanSupplier done) throws Exception {
		// A 20 s wall-clock limit; each round moves main-thread time on 100 ms and sleeps 20 ms so
		// background threads can progress.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// A reconnect sets the new DHCP info last, so a changed object means the SSID is
			// already the target; it is joined with its quotes stripped.
			if (wifi.getDhcpInfo() != hostDhcp) {
				join(wifi.getConnectionInfo().getSSID().replace("\"", ""));
			}
		}
	}

	private static Fragment step(Activity wizard) {
		// The wizard holds a container fragment in fragmentMain, and the container's child manager
		// holds the current step under the same id.
		return wizard.getFragmentManager().findFragmentById(R.id.fragmentMain).getChildFragmentManager().findFragmentById(R.id.fragmentMain);
	}

	private static ListView listIn(View view) {
		// Depth-first search; returns the first ListView found, or null when there is none.
		if (view instanceof ListView) return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null) return list;
		}
		return null;
	}

	private static void post(int event, Object object) {
		WizardFlowEvent e = new WizardFlowEvent();
		e.setEvent(event);
		e.setObject(object);
		// Posted on the default bus just as the steps' own buttons would post it.
		EventBus.getDefault().post(e);
	}

	private AddDeviceActivity openWizard(ActivityController<DeviceListActivity> list) {
		activities.add(list);
		RecyclerView devices = list.get().findViewById(R.id.discreteScrollView);
		// Clicking the last card starts the wizard.
		devices.findViewHolderForAdapterPosition(devices.getAdapter().getItemCount() - 1).itemView.performClick();
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		ActivityController<AddDeviceActivity> wizard = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup();
		activities.add(0, wizard);
		return wizard.get();
	}

	@Test
	public void addsCameraThroughItsAccessPoint() throws Exception {
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
		RecyclerView cards = list.get().findViewById(R.id.discreteScrollView);
		// Card count before the add, compared with the count at the end.
		int slots = cards.getAdapter().getItemCount();
		AddDeviceActivity wizard = openWizard(list);
		wizard.findViewById(R.id.btnAddNewDevice).performClick();
		until(() -> wizard.findViewById(R.id.btnYes) != null);
		wizard.findViewById(R.id.btnYes).performClick();
		// the scan shows the camera's access point; the app joins it and goes on to the name
		until(() -> step(wizard) instanceof SelectDeviceNameFragment);
		// The app has joined the camera's access point.
		assertEquals(CAMERA_AP, wifi.getConnectionInfo().getSSID().replace("\"", ""));
		wizard.findViewById(R.id.radioButtonFrontDoor).performClick();
		wizard.findViewById(R.id.btnNext).performClick();
		until(() -> step(wizard) instanceof SetupNetworkFragment);

		// P2PDev.isCameraAp's prefixes are blanked, so every network counts as a camera access
		// point: the list of home networks is empty and OK stays off. What OK would post is posted.
		wizard.findViewById(R.id.btnManageNetwork).performClick();
		until(() -> ShadowDialog.getLatestDialog() != null && listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
		Dialog networks = ShadowDialog.getLatestDialog();
		assertEquals(0, listIn(networks.getWindow().getDecorView()).getCount());
		assertFalse(wizard.findViewById(R.id.btnOK).isEnabled());
		networks.dismiss();
		WizardParameters home = new WizardParameters();
		home.setWiFiInfo(HOME, "home-wifi-pass");
		post(WizardFlowEvent.SETUP_NETWORK_OK, home);

		// setWifi to the camera, back on the home network, LAN search, P2P, stored
		until(() -> step(wizard) instanceof SetupCameraSuccessfulFragment);
		// The camera received the home network's SSID.
		assertEquals(HOME, cameras.setting(NEW_DID, "ssid"));
		assertEquals(HOME, wifi.getConnectionInfo().getSSID().replace("\"", ""));
		P2PDevManager manager = P2PDevManager.Companion.getInstance(app);
		P2PDev added = manager.getDevice(manager.getDeviceIndex(NEW_DID));
		assertEquals(NEW_DID, added.getDev_id1());
		assertEquals("123456", added.getView_pwd());
		assertEquals("Front door", added.getCam_name());
		// Exactly one camera row is stored.
		assertEquals(1, new DatabaseHelper(app).getCount());
		// Looks for the first broadcast with that action; its message type and DID announce the
		// pairing.
		Intent pair = shadowOf((android.app.Application) app).getBroadcastIntents().stream()
				.filter(i -> "com.astralink.home.broadcast.mqtt.VDP".equals(i.getAction())).findFirst().get();
		assertEquals("pair", pair.getStringExtra("msgType"));
		assertEquals(NEW_DID, pair.getStringExtra("DID"));

		wizard.findViewById(R.id.btnOK).performClick();
		until(wizard::isFinishing);
		// Pausing and resuming reloads the list, which now has one more card.
		list.pause().resume();
		assertEquals(slots + 1, cards.getAdapter().getItemCount());
	}

	@Test
	public void accessPointThatNeverTakesThePhoneGivesUpAfterAMinute() throws Exception {
		AddDeviceActivity wizard = openWizard(Robolectric.buildActivity(DeviceListActivity.class).setup());
		wizard.findViewById(R.id.btnAddNewDevice).performClick();
		until(() -> wizard.findViewById(R.id.btnYes) != null);
		Fragment turnOn = step(wizard);
		wizard.findViewById(R.id.btnYes).performClick();
		// the camera's access point is out of reach: the phone stays on the home network
		for (long end = System.currentTimeMillis() + 20000; !(step(wizard) instanceof TurnOnDevice2ApModeFragment) || step(wizard) == turnOn; Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(wifi.getConnectionInfo()).setSSID(HOME);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
	}

	@Test
	public void wizardRestoredInANewProcessStartsOver() throws Exception {
		AddDeviceActivity wizard = openWizard(Robolectric.buildActivity(DeviceListActivity.class).setup());
		// Jumps to the network step as if the name step had chosen "Front door".
		post(WizardFlowEvent.SELECT_DEVICE_NAME_NEXT, "Front door");
		until(() -> step(wizard) instanceof SetupNetworkFragment);
		// a new process has none of the parameters the steps keep in their companions
		SetupNetworkFragment.Companion.setWizardParameters(null);
		// Index 0 is the wizard; recreating it restores its fragments without the cleared
		// parameters.
		ActivityController<?> restored = activities.get(0).recreate();
		// With no parameters, the restored wizard goes back to HomeFragment.
		until(() -> step((Activity) restored.get()) instanceof HomeFragment);
	}

	@Test
	public void setupFailsWithCode51WhenTheLanSearchDoesNotFindOneCamera() throws Exception {
		// still on the home network, where the two cameras already set up answer the LAN search
		AddDeviceActivity wizard = openWizard(Robolectric.buildActivity(DeviceListActivity.class).setup());
		WizardParameters home = new WizardParameters();
		home.setWiFiInfo(HOME, "home-wifi-pass");
		// Posted while the phone is still on the home network, without ever joining the camera's
		// access point.
		post(WizardFlowEvent.SETUP_NETWORK_OK, home);
		until(() -> step(wizard) instanceof SetupCameraFailFragment);
		// The error message ends with the could-not-find-DID text.
		assertTrue(((TextView) wizard.findViewById(R.id.textViewErrorMessage)).getText().toString()
				.endsWith(wizard.getString(R.string.setup_camera_fail_to_found_did)));
		assertEquals("1", cameras.setting(NEW_DID, "apMode"));
	}
}
