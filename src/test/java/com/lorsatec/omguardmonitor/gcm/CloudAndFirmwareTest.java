/*
 * Robolectric tests that drive one camera's advanced settings against a CameraStandIn and a
 * CloudStandIn, both started on free local ports by start, with system properties pointing the
 * app's P2P port, cloud domain and firmware server at them. The cloud tests press btnSignOut to
 * reach the service's pages, then play the user's part over plain HTTP through http. They pass the
 * addresses those replies lead to into CloudSettingWeb's WebViewClient through go. The firmware
 * tests publish an image on the cloud server and answer the check, download and install dialogs
 * until a toast gives the result. Background network work is awaited with waitFor, which keeps
 * running the main looper between checks.
 */
package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lorsatec.omguardmonitor.gcm.AdminPasswordSettingsTest.landscape;
import static com.lorsatec.omguardmonitor.gcm.AdminPasswordSettingsTest.panel;
import static com.lorsatec.omguardmonitor.gcm.AdminPasswordSettingsTest.row;
import static com.lorsatec.omguardmonitor.gcm.AdminPasswordSettingsTest.tapRow;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.model.CloudSettingWeb;
import com.lorsatec.omguardmonitor.gcm.model.CloudSetupCompleteActivity;
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.lorsatec.omguardmonitor.gcm.old.ActivityScAdvancedSetting;
import com.lorsatec.omguardmonitor.gcm.old.FragmentScAdvancedSettingCloudSetting;
import com.lorsatec.sdk.cloud.web.JswOmgWebController;
import com.lorsatec.sdk.cloud.web.JswOmgWebFailEnum;
import com.lorsatec.sdk.cloud.web.OnOmgWebListener;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import cloud.CloudStandIn;

/**
 * The Cloud row of the advanced settings (CloudSettingWeb, CloudSetupCompleteActivity) and the
 * firmware row (OTAManager) of the OV camera of stubs/camera/cameras.properties, with the
 * camera stand-in and the cloud stand-in started in-process on free ports. Robolectric's WebView
 * shows no page: the test reads the stand-in's pages and sends their forms itself, and hands the
 * addresses they lead to to CloudSettingWeb's own WebViewClient, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class CloudAndFirmwareTest {
	private static final String DID = "COLS-200002-FGHIJ";
	/**
	 * Passed to both publishFirmware and firmwareImage, so the image is built for the same folder
	 * it is published under.
	 */
	private static final String FIRMWARE_FOLDER = "OV788/COLS/RVDP-BS";

	private final Context app = RuntimeEnvironment.getApplication();
	private CameraStandIn cameras;
	private CloudStandIn cloud;
	private P2PDevManager manager;
	/**
	 * Index 0 is always the advanced settings screen, because start opens it before anything else;
	 * the tests resume or recreate it through controllers.get(0).
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	/** Starts both stand-ins (the cloud with the file lines cloudLines), then the advanced settings. */
	private ActivityScAdvancedSetting start(String... cloudLines) throws IOException {
		cameras = new CameraStandIn(CameraStandIn.DEFAULT_CAMERA_FILE);
		cameras.start("127.0.0.1", 0, 0);
		System.setProperty("pppp.port", String.valueOf(cameras.p2pPort()));
		// A fresh file for each test; with no lines the server knows no account, while the
		// wrong-password test passes two account lines.
		Path cloudFile = Files.createTempFile("cloud", ".properties");
		Files.write(cloudFile, String.join("\n", cloudLines).getBytes(StandardCharsets.UTF_8));
		cloud = new CloudStandIn(cloudFile.toString());
		cloud.start("127.0.0.1", 0);
		// The cloud domain and the firmware server both point at the same CloudStandIn.
		System.setProperty("cloud.domain", cloud.baseUrl());
		System.setProperty("firmware.server", cloud.baseUrl());

		manager = P2PDevManager.Companion.getInstance(app);
		P2PDev.initAll();
		P2PDev.setNetworkAvailable(true);
		// Deleting first drops any copy of the camera left by an earlier test; the password is
		// read from the camera's own settings so that the connection is authorized.
		manager.deleteDevice(DID);
		manager.addDevice("Garden gate", DID, cameras.setting(DID, "viewPassword"));
		int index = manager.getDeviceIndex(DID);
		P2PDev device = manager.getDevice(index);
		// firmware files an earlier test downloaded are gone, as on a new phone
		deleteTree(new File(device.getFirmwareFolderPath()));
		// The connection runs on a network thread; waitFor keeps the main looper going until the
		// device reports that it is authorized.
		device.startConn(0);
		waitFor(device::isAuthorized);
		ActivityScAdvancedSetting settings = open(ActivityScAdvancedSetting.class,
				new Intent(app, ActivityScAdvancedSetting.class).putExtra("index", index));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return settings;
	}

	@After
	public void stop() throws IOException {
		for (ActivityController<?> controller : controllers) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		// The camera is deleted only after the screens are destroyed, then both servers are
		// stopped and the cloud properties are cleared.
		manager.deleteDevice(DID);
		cameras.stop();
		cloud.stop();
		System.clearProperty("cloud.domain");
		System.clearProperty("firmware.server");
	}

	@Test
	public void cloudRowSignsUpBindsTheCameraAndSignsOut() throws IOException {
		ActivityScAdvancedSetting settings = start();
		tapRow(settings, R.string.txtCloudSetting);
		// Before any sign-in the bind row is disabled and the edit-account button is hidden.
		assertFalse(panel(settings).findViewById(R.id.textViewBind).isEnabled());
		assertEquals(View.INVISIBLE, panel(settings).findViewById(R.id.btnEditAccount).getVisibility());

		// sign in -> the service's sign-in page, whose "Create an account" link the user follows
		panel(settings).findViewById(R.id.btnSignOut).performClick();
		CloudSettingWeb web = openStarted(settings, CloudSettingWeb.class);
		String loginPage = shadowOf(webView(web)).getLastLoadedUrl();
		// The page the web screen loads must be the server's login path carrying the DID.
		assertTrue(loginPage, loginPage.startsWith(cloud.baseUrl() + "/web/login?did=" + DID));
		// Index 2 of http's result is the body; the login page must link to the account page.
		assertTrue(http("GET", loginPage)[2].contains("/web/account?did=" + DID));
		// The sign-up form is posted directly; index 1 of the result is the absolute address the
		// server's redirect points to.
		String[] signedUp = http("POST", cloud.baseUrl() + "/web/account/signup", "did", DID, "name", "Garden gate",
				"account", "new.user@home.test", "password", "Sky#4242");

		// the device list page carries the account and key: the app signs in, the page offers to bind
		String devices = go(web, signedUp[1]);
		// The controller is looked up by the configured cloud domain; waitFor lets the sign-in
		// that the devices page set off finish on its thread.
		JswOmgWebController controller = JswOmgWebController.getWebController(app, app.getString(R.string.config_cloud_server_domain));
		waitFor(controller::isLogined);
		assertTrue(http("GET", devices)[2].contains("/web/omg/devices/bind"));
		// The bind form must carry the key that the devices address passed in its query.
		String key = android.net.Uri.parse(devices).getQueryParameter("key");
		String[] bound = http("POST", cloud.baseUrl() + "/web/omg/devices/bind", "did", DID, "name", "Garden gate",
				"account", "new.user@home.test", "key", key);
		assertEquals("Garden gate", cloud.boundName("new.user@home.test", DID));

		// setup done -> CloudSetupCompleteActivity, whose Next opens the device list
		go(web, bound[1]);
		// Reaching the setup-done address finishes the web screen and starts
		// CloudSetupCompleteActivity.
		assertTrue(web.isFinishing());
		CloudSetupCompleteActivity complete = openStarted(web, CloudSetupCompleteActivity.class);
		complete.findViewById(R.id.btnNext).performClick();
		Intent next = shadowOf(complete).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("add_camera", false));

		// back in the settings the Cloud panel shows the drive the camera records to
		controllers.get(0).pause().resume();
		idle();
		TextView type = panel(settings).findViewById(R.id.textViewCloutType);
		waitFor(() -> "drive-1".contentEquals(type.getText()));
		assertTrue(panel(settings).findViewById(R.id.textViewBind).isEnabled());
		assertEquals(View.VISIBLE, panel(settings).findViewById(R.id.btnEditAccount).getVisibility());

		// sign out: bind and edit are off again, and the service has ended the app's token
		int signIns = cloud.signIns("new.user@home.test");
		panel(settings).findViewById(R.id.btnSignOut).performClick();
		// Bind and edit turn off right after the click, before the server has answered.
		assertFalse(panel(settings).findViewById(R.id.textViewBind).isEnabled());
		assertEquals(View.INVISIBLE, panel(settings).findViewById(R.id.btnEditAccount).getVisibility());
		waitFor(() -> cloud.signIns("new.user@home.test") == signIns - 1);
		assertFalse(controller.isLogined());
	}

	@Test
	public void settingsRestoredInANewProcessOpenOnce() throws Exception {
		ActivityScAdvancedSetting settings = start();
		tapRow(settings, R.string.txtCloudSetting);
		// a new process has no camera in the Cloud panel's static field
		Field camera = FragmentScAdvancedSettingCloudSetting.class.getDeclaredField("m_curCamera");
		camera.setAccessible(true);
		camera.set(null, null);
		// recreate destroys and rebuilds the activity from its saved state; exactly one fragment
		// must result, so the restored panel is not added twice.
		Activity restored = (Activity) controllers.get(0).recreate().get();
		idle();
		assertEquals(1, restored.getFragmentManager().getFragments().size());
	}

	@Test
	public void wrongPasswordHandsNoAccountAndTheAppStaysSignedOut() throws IOException {
		// The server knows one account, and the password posted below differs from it in the last
		// digit.
		ActivityScAdvancedSetting settings = start("account.1.name=owner@home.test", "account.1.password=Cloud#2024");
		tapRow(settings, R.string.txtCloudSetting);
		panel(settings).findViewById(R.id.btnSignOut).performClick();
		CloudSettingWeb web = openStarted(settings, CloudSettingWeb.class);

		String[] refused = http("POST", cloud.baseUrl() + "/web/login", "did", DID, "name", "Garden gate",
				"account", "owner@home.test", "password", "Cloud#2023");
		// A refused sign-in sends no redirect, so Location is null, and the body carries the error
		// text.
		assertNull(refused[1]);
		assertTrue(refused[2].contains("Wrong account or password"));

		// the user leaves setup for later: the app signs in with nothing saved and fails
		JswOmgWebController controller = JswOmgWebController.getWebController(app, app.getString(R.string.config_cloud_server_domain));
		// A one-slot array lets the anonymous listener record the failure the test then reads.
		JswOmgWebFailEnum[] failure = new JswOmgWebFailEnum[1];
		controller.setListener(new OnOmgWebListener() {
			@Override
			public void onLoginSuccess() {
			}

			@Override
			public void onLoginFail(JswOmgWebFailEnum errorType) {
				failure[0] = errorType;
			}
		});
		// The setup-later address finishes the web screen; the sign-in that follows fails with
		// NO_ACCOUNT without the server ever counting a sign-in.
		go(web, cloud.baseUrl() + "/app/setup-later");
		assertTrue(web.isFinishing());
		waitFor(() -> failure[0] != null);
		assertEquals(JswOmgWebFailEnum.NO_ACCOUNT, failure[0]);
		assertFalse(controller.isLogined());
		assertEquals(0, cloud.signIns("owner@home.test"));
		// Even after a resume the bind row stays disabled.
		controllers.get(0).pause().resume();
		idle();
		assertFalse(panel(settings).findViewById(R.id.textViewBind).isEnabled());
	}

	@Test
	public void firmwareRowDownloadsChecksAndSendsTheFirmwareToTheCamera() throws IOException {
		ActivityScAdvancedSetting settings = start();
		// Publishes version 640 with a null last argument; the next test passes a checksum in that
		// place instead.
		cloud.publishFirmware(FIRMWARE_FOLDER, 640, CloudStandIn.firmwareImage(FIRMWARE_FOLDER, 640, 3000), null);
		Button firmware = row(settings, R.string.sc_firmware_update).findViewById(R.id.btnExtended);
		assertEquals(app.getString(R.string.sc_check), firmware.getText().toString());
		firmware.performClick();

		// new version -> download -> install: the camera takes the file and runs 0.6.4.0
		tapRight(waitForDialog(R.string.btn_ok));
		tapRight(waitForDialog(R.string.btn_ok));
		waitForToast(R.string.tips_update_firmware_success);
		assertEquals("100%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progressBarPercentage)).getText().toString());
		assertEquals("0.6.4.0", cameras.setting(DID, "firmware"));
		assertEquals("1", cameras.setting(DID, "firmwareUploads"));
	}

	@Test
	public void firmwareWithWrongMd5IsNotSent() throws IOException {
		ActivityScAdvancedSetting settings = start();
		cloud.publishFirmware(FIRMWARE_FOLDER, 640, CloudStandIn.firmwareImage(FIRMWARE_FOLDER, 640, 3000),
				"0123456789abcdef0123456789abcdef");
		row(settings, R.string.sc_firmware_update).findViewById(R.id.btnExtended).performClick();
		tapRight(waitForDialog(R.string.btn_ok));
		waitForToast(R.string.tips_download_updtaes_fail);
		assertEquals("0.6.3.9", cameras.setting(DID, "firmware"));
		assertEquals("", cameras.setting(DID, "firmwareUploads"));
	}

	// ---- helpers ----

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	private <T extends Activity> T openStarted(Activity from, Class<T> type) {
		// The next activity that from asked to start must be type, and it is built with that exact
		// intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/**
	 * Children are deleted before their folder because File.delete removes only empty folders; for
	 * a missing path listFiles gives null and delete just returns false.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	private static WebView webView(Activity web) {
		return web.findViewById(R.id.webview);
	}

	/** Hands url to the page's WebViewClient as the WebView does when a page leads there. */
	private static String go(Activity web, String url) {
		WebView view = webView(web);
		// The client's return value is ignored; the tests observe only what the client does, such
		// as starting screens, signing in or finishing.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		idle();
		return url;
	}

	/** The latest dialog once it shows a right button with the text. */
	private Dialog waitForDialog(int rightText) {
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView right = dialog == null ? null : dialog.findViewById(R.id.rightTextView);
			// contentEquals compares the CharSequence from getText with the resource string
			// without converting it first.
			return dialog.isShowing() && right != null && app.getString(rightText).contentEquals(right.getText());
		});
		return ShadowDialog.getLatestDialog();
	}

	private static void tapRight(Dialog dialog) {
		dialog.findViewById(R.id.rightButtonLayout).performClick();
		// Idling after the click lets the dialog's handler and whatever it posts run before the
		// next wait.
		idle();
	}

	private void waitForToast(int text) {
		waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * One request without following redirects; form gives the fields of a form post. Returns
	 * status, Location (absolute) and body.
	 */
	private String[] http(String method, String url, String... form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so that the Location header can be read and handed on by the
		// test.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		String location = connection.getHeaderField("Location");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A status of 400 or more is read from the error stream, which can be null; a null stream
		// leaves the body empty.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			if (in != null) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					body.write(buffer, 0, count);
				}
			}
		}
		// Location is taken as a path and prefixed with the server's base address; a missing
		// header stays null, as in the refused sign-in.
		return new String[]{String.valueOf(status), location == null ? null : cloud.baseUrl() + location,
				new String(body.toByteArray(), StandardCharsets.UTF_8)};
	}

	/** Runs the main looper until condition holds; replies come from real network threads. */
	private static void waitFor(BooleanSupplier condition) {
		// Fails after 15 seconds of polling at about 10 ms steps; an interrupted sleep becomes an
		// AssertionError, so callers need no throws clause.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void idle() {
		// Each call runs only the looper work that is due within 20 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
