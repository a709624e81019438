/*
 * Robolectric tests that open each settings screen as a user does: start DeviceListActivity, tap
 * its left button to open the drawer, click a row of its menu list, then build whatever activity
 * that click asked to start. Every controller built is kept in controllers so that closeScreens
 * can tear down the screens still alive. The shared P2PDevManager is emptied through CameraJobs
 * before and after each test because its device list outlives one test. The privacy test talks to
 * a CloudStandIn server on a free local port, and the about test swaps a static value that a
 * finally block restores.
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudStandIn;

/** The app settings the device list's drawer opens. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
	// the drawer's rows, top to bottom
	private static final int NOTIFICATIONS = 0, PRIVACY_POLICY = 1, SPEED_TEST = 2, LICENSES = 3, ABOUT = 4;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by start with one controller per built activity, including the DeviceListActivity
	 * that every openFromDrawer call builds anew; closeScreens walks it.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void freshDevManager() throws Exception {
		// P2PDevManager keeps its devices for the whole test JVM: start as a fresh app
		CameraJobs.resetDevManager();
	}

	@After
	public void closeScreens() throws Exception {
		for (ActivityController<?> controller : controllers) {
			// The isDestroyed check keeps a controller from driving an already destroyed activity
			// through its lifecycle a second time.
			if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
		}
		// Resetting again after the screens close stops the devices a test added and waits for
		// their threads and handler messages, so none of them reach the next test.
		CameraJobs.resetDevManager();
	}

	@Test
	public void notificationSwitchIsStoredOnBack() {
		Activity settings = openFromDrawer(NOTIFICATIONS);
		TextView status = settings.findViewById(R.id.textViewStatus);
		// The switch starts on, so before any click the status label reads the on string.
		assertEquals(context.getString(R.string.on), status.getText().toString());
		settings.findViewById(R.id.checkBoxNotification).performClick();
		assertEquals(context.getString(R.string.off), status.getText().toString());
		// The back key is what stores the switch: only after it is the preference value_off and
		// the screen finishing.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("value_off", preference());
		assertTrue(settings.isFinishing());

		// A second opening reads the stored off value back into the checkbox; this time the left
		// title button stores the flipped switch, giving value_on.
		settings = openFromDrawer(NOTIFICATIONS);
		assertFalse(((CheckBox) settings.findViewById(R.id.checkBoxNotification)).isChecked());
		settings.findViewById(R.id.checkBoxNotification).performClick();
		settings.findViewById(R.id.imgBtnLeft).performClick();
		assertEquals("value_on", preference());
	}

	@Test
	public void privacyPolicyShowsTermsAndDeletesStoredDid() throws Exception {
		// the push server maps the DID to a phone; the delete asks it to drop the DID
		CloudStandIn cloud = new CloudStandIn(CloudStandIn.DEFAULT_FILE);
		// Port 0 lets the server pick a free port, and baseUrl then carries the port it got.
		cloud.start("127.0.0.1", 0);
		// The property is set just before the screen opens and is cleared in finally right after,
		// so no later test sees it, even if opening throws.
		System.setProperty("push.server", cloud.baseUrl());
		// Registers token phone-1 for the DID straight with the server, so that the delete below
		// has a mapping to drop; the stream is opened only to send the request.
		new URL(cloud.baseUrl() + "/apns.php?cmd=reg_mapping&token=phone-1&did=LSTA-100001-ABCDE").openStream().close();
		Activity settings;
		try {
			settings = openFromDrawer(PRIVACY_POLICY);
		} finally {
			System.clearProperty("push.server");
		}
		P2PDevManager manager = P2PDevManager.Companion.getInstance(context);
		// The camera is added only after the screen has opened, yet the delete below still removes
		// it from the manager.
		manager.addDevice("Front door", "LSTA-100001-ABCDE", "123456");

		settings.findViewById(R.id.textViewTerms).performClick();
		Dialog terms = ShadowDialog.getLatestDialog();
		// The dialog's text must equal the policy after HTML rendering with flag 0, compared as
		// plain strings.
		assertEquals(Html.fromHtml(SplashActivity.Companion.getPrivacyPolicy(settings), 0).toString(),
				((TextView) terms.findViewById(R.id.policyMessage)).getText().toString());
		terms.findViewById(R.id.imgBtnLeft).performClick();
		assertFalse(terms.isShowing());

		EditText did = settings.findViewById(R.id.editDeviceID);
		View delete = settings.findViewById(R.id.deleteButton);
		// A DID with a shorter middle group leaves the delete button disabled; the full DID of the
		// stored camera enables it.
		did.setText("LSTA-1001-ABCDE");
		assertFalse(delete.isEnabled());
		did.setText("LSTA-100001-ABCDE");
		assertTrue(delete.isEnabled());
		delete.performClick();
		// Delete first shows a confirmation dialog, and its right button confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout).performClick();
		assertEquals(0, manager.getDevicesCount());
		// The unmapping request runs off the main thread, so the test keeps running the main
		// looper until phone-1's mapping list on the server is empty.
		CameraJobs.await("DID unmapped", () -> cloud.pushMappings().get("phone-1").isEmpty());
		cloud.stop();
		Dialog success = ShadowDialog.getLatestDialog();
		assertTrue(success.isShowing());
		assertTrue(hasText(success.getWindow().getDecorView(), context.getString(R.string.privacy_policy_remove_success)));
		success.findViewById(R.id.rightButtonLayout).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void unknownDidDeletesNothing() {
		Activity settings = openFromDrawer(PRIVACY_POLICY);
		P2PDevManager manager = P2PDevManager.Companion.getInstance(context);
		manager.addDevice("Front door", "LSTA-100001-ABCDE", "123456");
		((EditText) settings.findViewById(R.id.editDeviceID)).setText("ABCD-123456-EFGHI");
		// The click is made on the button without checking whether it is enabled; even after
		// confirming, a DID that no stored camera has leaves the count at one.
		settings.findViewById(R.id.deleteButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout).performClick();
		assertEquals(1, manager.getDevicesCount());
	}

	@Test
	public void speedTestOpensThePageInTheBrowser() {
		// the host has a browser for web pages
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.android.browser";
		browser.activityInfo.name = "com.android.browser.BrowserActivity";
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fast.com"));
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(page, browser);

		openFromDrawer(SPEED_TEST);
		// The page intent is read from the application's queue of started activities, where the
		// started speed-test screen's request lands.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(Uri.parse("http://fast.com"), sent.getData());
	}

	@Test
	public void aboutShowsAppAndApiVersion() throws Exception {
		// ms_verAPI is a static of the P2P library; the old value is saved here and put back in
		// finally, so other tests see it unchanged.
		int api = PPPP_APIs.ms_verAPI;
		PPPP_APIs.ms_verAPI = 0x02010304;
		try {
			Activity settings = openFromDrawer(ABOUT);
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			TextView appVersion = settings.findViewById(R.id.textViewAppVer);
			assertEquals("V" + info.versionName, appVersion.getText().toString());
			// Each byte of the packed value, high to low, becomes one dotted part: the bytes 02,
			// 01, 03, 04 give API ver.2.1.3.4.
			assertEquals("API ver.2.1.3.4", ((TextView) settings.findViewById(R.id.textViewApiVer)).getText().toString());
			// A long click adds the version code in brackets after the version name.
			appVersion.performLongClick();
			assertEquals("V" + info.versionName + "(" + info.versionCode + ")", appVersion.getText().toString());
		} finally {
			PPPP_APIs.ms_verAPI = api;
		}
	}

	@Test
	public void licensesLoadTheirPageAndBackWalksHistory() {
		Activity licenses = openFromDrawer(LICENSES);
		WebView web = licenses.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(context.getString(R.string.cfg_url_open_source_licenses), shadow.getLastLoadedUrl());

		ProgressBar progress = licenses.findViewById(R.id.progressBar);
		// Robolectric's WebView loads no page, so the test calls the screen's WebChromeClient
		// itself: at 40 the bar is visible and shows 40.
		shadow.getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		shadow.getWebChromeClient().onProgressChanged(web, 100);
		// Running the main looper for 300 ms lets anything the client posted for the 100 case run
		// before the bar is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.GONE, progress.getVisibility());

		// the page's history as the host keeps it: the first page and a link followed from it;
		// back twice goes to the first page, then closes the screen
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory("https://www.vendor.example/licenses/jcodec.html");
		licenses.onBackPressed();
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(licenses.isFinishing());
		// The second press finds no earlier page and finishes the screen instead.
		licenses.onBackPressed();
		assertTrue(licenses.isFinishing());
	}

	/** Opens the device list, taps the drawer's row and starts the screen it asks for. */
	private Activity openFromDrawer(int row) {
		Activity list = start(DeviceListActivity.class, new Intent());
		list.findViewById(R.id.imgBtnLeft).performClick();
		ListView menu = list.findViewById(R.id.listViewMenu);
		idle();
		menu.performItemClick(menu.getChildAt(row), row, menu.getItemIdAtPosition(row));
		Intent intent = shadowOf(list).getNextStartedActivity();
		return start(ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent);
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start, post-create, resume and visible; the controller is recorded
		// for teardown, and the idle lets posted work run before views are read.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	private String preference() {
		// The stored values are the strings value_on and value_off, as the notification test
		// shows.
		return ((MainApplication) RuntimeEnvironment.getApplication()).getPreference("key_gcm_notification_switch");
	}

	/**
	 * Depth-first search for any TextView whose text equals text exactly; it returns false when no
	 * view in the tree matches.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (hasText(group.getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static void idle() {
		// Runs only what is due within 20 ms of looper time; longer delays need more calls or
		// idleFor with a larger span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
