/*
 * Phone stand-in (the host's part): a phone for the app under Robolectric. It lets
 * Robolectric create MainApplication from the manifest, starts the manifest's launcher activity and
 * takes typed commands on standard input, one a line (`help` lists them). It plays the system only:
 * the activity stack and launch modes, started services, windows and their surfaces, Wi-Fi, pushes
 * and the screen.
 * Compiled with the test class path (build-helper add-test-source stubs/phone); not a test itself.
 * Start: stubs/phone/run (or see the README).
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import phone.JobSchedulerHost;
import phone.Player;
import phone.SdCard;
import phone.Sounds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs as one JUnit test under Robolectric's runner, so the framework classes the app calls are
 * Robolectric's shadows and the main looper belongs to this thread. NATIVE graphics mode gives
 * Bitmap and Canvas real drawing, which `shot` relies on for a picture of the screen.
 * JobSchedulerHost is installed as an extra shadow, and settle drains its queued work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = JobSchedulerHost.class)
public class Phone {
	/**
	 * Printed by the help command. Each word at the start of an entry must match a case in
	 * command's switch, or that command falls to "unknown command".
	 */
	static final String HELP = String.join("\n",
			"screen                   list the activity on top, its views (id names, texts, state), open dialogs, toasts",
			"tap <id|text>            tap a view of the top window (by id name or text)",
			"longtap <id|text>        long-tap a view",
			"type <id|text> <text>    type text into a field (replaces its text)",
			"pick [<list id>] <n>     tap row n (from 0) of a list (ListView/RecyclerView; default: the one on top)",
			"back                     press Back",
			"home                     press Home (the app goes to the background)",
			"launcher                 tap the app's icon on the home screen",
			"wait <ms>                let time pass",
			"shot <file.png>          save a PNG of the screen",
			"wifi on|off              switch the phone's Wi-Fi",
			"wifi scan [SSID[:dBm]]...  set the access points the phone's Wi-Fi sees",
			"wifi join <SSID> [ip]    join a network (connection info, active network, broadcasts)",
			"wifi leave               leave the Wi-Fi network",
			"wifi net <SSID> <key> [host:port]  a network's key and where a LAN search on it reaches (default: the start settings)",
			"push gcm [k=v]...        deliver a GCM push (c2dm RECEIVE intent, extras as given; k:long=1 for a long, now = the time; k=\"a b\")",
			"push udp [k=v]...        deliver a UDP PushCast push (extra PushCastPayload holds the k=v)",
			"notifications            list the posted notifications (id, channel, sound, texts)",
			"notification <id>        tap a notification (sends its content intent)",
			"web [<url>|</path?query>]  a page of the web view leads to url (Robolectric's WebView shows none: open the page in a browser); no url: the page it loads",
			"help                     this list",
			"quit                     leave");

	/**
	 * One activity on the phone's single task. The controller drives its lifecycle. `stopped`
	 * records whether onStop has run, so no lifecycle step runs twice. Any code that pauses or
	 * stops an activity outside its Rec must set this flag as well.
	 */
	static final class Rec {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent intent;
		/**
		 * The record that started this one for a result, or null. It is kept only when requestCode
		 * is 0 or more, and finished() delivers the result only while the caller is still on the
		 * stack.
		 */
		Rec caller;
		int requestCode;
		boolean stopped;
		/**
		 * True when the window is floating or translucent. Starting such an activity leaves the
		 * one below it started, as it can still be seen.
		 */
		boolean floating;
		/**
		 * Set once a moveTaskToBack has been handled, so settle sends the task to the background
		 * only once.
		 */
		boolean movedToBack;
	}

	/** A command the phone cannot carry out (no such view, no list, ...): said in one line. */
	static final class Refused extends RuntimeException {
		Refused(String message) {
			super(message);
		}
	}

	final PrintStream out = System.out;
	Application app;
	PackageManager packageManager;
	/**
	 * The task's back stack: index 0 is the root and the last entry is the top. A home press
	 * leaves it whole and only sets inBackground.
	 */
	final List<Rec> stack = new ArrayList<>();
	/**
	 * The intent that made the task's root. A later NEW_TASK intent that is filterEquals to it
	 * brings the task forward instead of adding a new copy. It is cleared when the stack empties.
	 */
	Intent taskRootIntent;
	/**
	 * True while the home screen shows. Drawing, surfaces and dialogs then act as if no window
	 * were up, and the process is reported as cached.
	 */
	boolean inBackground;
	/**
	 * Running services keyed by class name, one controller each. A second start reuses the
	 * controller, so onCreate runs once.
	 */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * A single counter shared by all services. lastStartIds keeps each service's latest value,
	 * which stopSelf(id) is checked against.
	 */
	int startId;
	final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * How many entries of Robolectric's shown-toast list have been reported. That list only grows,
	 * so report prints just the entries from this index on.
	 */
	int toastsSeen;
	final List<Object[]> toasts = new ArrayList<>(); // {text, shown at uptime, duration ms}
	String lastTop = "";
	String lastTasks = "";
	List<Notification> notificationsSeen = new ArrayList<>();
	// Wi-Fi as the host keeps it: the networks' keys and LAN search places, the joined network
	final Map<String, String[]> networks = new HashMap<>();
	String joinedSsid;
	/**
	 * The DhcpInfo object this host last set. connectRequested compares against it by identity to
	 * see whether the app's own join request put new DHCP info in its place.
	 */
	android.net.DhcpInfo hostDhcp;
	/**
	 * The LAN search settings given at start. joined puts them back for any network that `wifi
	 * net` gave no place.
	 */
	String startLanAddress = System.getProperty("lansearch.address"), startLanPort = System.getProperty("lansearch.port");
	List<Dialog> lastDialogs = new ArrayList<>();
	/**
	 * SurfaceViews that have been told surfaceCreated and not yet surfaceDestroyed.
	 */
	final List<SurfaceView> withSurface = new ArrayList<>();

	/**
	 * Runs session through JUnit so the Robolectric runner sets up the app. The exit code is 0
	 * only when the session ended without a failure.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Phone.class);
		result.getFailures().forEach(f -> System.out.println("phone stopped: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		// With -Dphone.log set, Android log output goes to standard error, which keeps it apart
		// from the command transcript on standard output.
		if (System.getProperty("phone.log") != null) ShadowLog.stream = System.err;
		// The device configuration used for resources. It defaults to a 360x640 dp screen at xhdpi
		// and can be changed with -Dphone.qualifiers.
		RuntimeEnvironment.setQualifiers(System.getProperty("phone.qualifiers", "w360dp-h640dp-xhdpi"));
		// host behaviour: the phone's wall clock reads this machine's date and time (the host's
		// starts in 1970), and the display's frames come as the phone's clock passes (the host's
		// would move the clock a frame ahead for each frame an animation asks for)
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowChoreographer.setPaused(true);
		// Robolectric has already created the manifest's application class at this point. The
		// fields read here are used by every command.
		app = RuntimeEnvironment.getApplication();
		packageManager = app.getPackageManager();
		// The sender of GCM pushes (Google Play services) holds this permission; Robolectric checks the
		// receiver's permission against the sending context, which here is the app's.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// a phone's Wi-Fi scan list is empty, not missing, until it sees access points
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
		Sounds.install(app);
		Player.install();
		// host behaviour: the phone's SD card (a folder here, -Dphone.sdcard) and the grant to its tree the user gave earlier
		SdCard.install(app, new File(System.getProperty("phone.sdcard", new File(System.getProperty("java.io.tmpdir"), "phone-sdcard").getPath())));
		// the phone has a browser: web addresses open outside the app
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		// Paired with the filter below, a view intent for http or https now resolves to this
		// browser. startActivity then reports it as opening outside the app instead of starting
		// it.
		shadowOf(packageManager).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(packageManager).addIntentFilterForActivity(browser, web);
		// the phone has its push client (Google services framework), which the app registers with
		android.content.pm.PackageInfo pushClient = new android.content.pm.PackageInfo();
		// Only a package entry is installed, so the package manager reports the push client as
		// present. Its REGISTER service call is answered in startService.
		pushClient.packageName = PUSH_CLIENT;
		shadowOf(packageManager).installPackage(pushClient);
		out.println("phone: " + app.getClass().getName() + " created; type help for the commands");
		// app.startActivity only records the start. report's settle then takes it from
		// Robolectric's queue and builds the activity in startActivity.
		run(() -> app.startActivity(launcherIntent()));
		report();

		// The reader thread only fills this queue. Every app call stays on this thread, which is
		// the one Robolectric's main looper runs on.
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) lines.put(line);
			} catch (Exception ignored) {
			}
			// At end of input or on a read error, a quit is queued, so a piped script ends the
			// session cleanly.
			lines.add("quit");
		}, "phone-stdin");
		// A daemon thread, so a readLine that is still blocked does not keep the JVM alive after
		// quit.
		reader.setDaemon(true);
		reader.start();
		while (true) {
			out.print("> ");
			out.flush();
			String line;
			// While no command comes, posted work (answers of background threads) still runs.
			while ((line = lines.poll(100, TimeUnit.MILLISECONDS)) == null) settle();
			line = line.trim();
			// Blank lines and lines starting with # are skipped, so a script fed on standard input
			// can carry its own notes.
			if (line.isEmpty() || line.startsWith("#")) continue;
			// Echoes the command so a transcript of piped input shows each command next to its
			// output.
			out.println(line);
			if (line.equals("quit") || line.equals("exit")) break;
			try {
				// a frame passes, so the screen shows what the app changed since the last command
				frame(16);
				command(line);
			} catch (Refused r) {
				out.println(r.getMessage());
			} catch (Throwable t) {
				out.println("the app crashed or the command failed:");
				t.printStackTrace(out);
			}
			report();
			out.flush();
		}
		out.println("bye");
		out.flush();
	}

	/**
	 * Builds the intent a home-screen icon sends: the app's MAIN/LAUNCHER activity as an explicit
	 * component with NEW_TASK. Each call gives an equal intent, which startActivity relies on when
	 * it compares against taskRootIntent.
	 */
	Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(app.getPackageName());
		ResolveInfo info = packageManager.resolveActivity(intent, 0);
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		// The package was needed only to resolve within this app. Clearing it leaves action,
		// category and component, so filterEquals matches the task root intent built the same way.
		intent.setPackage(null);
		return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}

	void command(String line) throws Exception {
		// Splits off the first word only. For "type name Ann Lee", cmd is "type" and rest is "name
		// Ann Lee", which splitFirst turns into {name, Ann Lee}.
		String[] w = line.split("\\s+", 2);
		String cmd = w[0], rest = w.length > 1 ? w[1].trim() : "";
		switch (cmd) {
		case "help": out.println(HELP); break;
		case "screen": screen(); break;
		case "tap": touch(find(unquote(rest)), false); break;
		case "longtap": touch(find(unquote(rest)), true); break;
		case "type": {
			String[] a = splitFirst(rest);
			View v = find(a[0]);
			if (!(v instanceof TextView)) throw new Refused(a[0] + " is no text field");
			// Focus comes first so the field holds focus when its text changes, as it would while
			// typing. setText then replaces the whole text.
			v.requestFocus();
			((TextView) v).setText(a[1]);
			out.println("typed into " + describe(v));
			break;
		}
		case "pick": pick(rest); break;
		case "back": {
			View root = topRoot();
			// A full press, down then up, goes to the top window's root, which is the newest
			// dialog if one shows. Any activity this finishes is handled by the next settle.
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		}
		case "home": {
			Rec top = top();
			if (top != null && !top.stopped) {
				// userLeaving runs before pause, the order a home press gives. The activity is
				// stopped but stays on the stack for `launcher` to bring back.
				top.controller.userLeaving().pause().stop();
				top.stopped = true;
			}
			inBackground = true;
			out.println("home screen");
			break;
		}
		// Goes through Robolectric's start queue like any start. When the task exists,
		// startActivity then sees an intent equal to the root intent and only brings the task to
		// the front.
		case "launcher": app.startActivity(launcherIntent()); break;
		// A value that is not a number throws NumberFormatException, which session reports as a
		// failed command.
		case "wait": passTime(Long.parseLong(rest)); break;
		case "shot": shot(unquote(rest)); break;
		case "wifi": wifi(rest.split("\\s+")); break;
		// Splits on whitespace only where an even number of quotes follows, so quoted values keep
		// their spaces. For example, `gcm msg="a b" n:int=2` gives gcm, msg="a b" and n:int=2.
		case "push": push(rest.split("\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")); break;
		case "notifications": notifications(false); break;
		case "notification": tapNotification(Integer.parseInt(rest)); break;
		case "web": web(unquote(rest)); break;
		default: throw new Refused("unknown command; type help");
		}
	}

	/**
	 * Host behaviour for a WebView, which Robolectric does not render: the page leads to url, so
	 * the app's WebViewClient sees it as it would (shouldOverrideUrlLoading; not taken: loadUrl).
	 * A url starting with / is on the host of the page the web view loads.
	 */
	void web(String url) {
		Rec top = top();
		// Looks for the first WebView, depth first, in the top activity's window. Dialog windows
		// are not searched.
		android.webkit.WebView view = top == null ? null : webView(top.activity.getWindow().getDecorView());
		if (view == null) throw new Refused("no web view on the screen");
		// Read before anything changes. The empty-url case reports it, and it also serves as the
		// base for relative paths and as the entry to compare against after loading.
		String last = view.getUrl();
		if (url.isEmpty()) {
			out.println("the web view loads " + last);
			return;
		}
		// The scheme and encoded authority of the loaded page go in front of the path, and any
		// query given in the path is kept. If the web view has loaded nothing, a path starting
		// with / is used as given.
		if (url.startsWith("/") && last != null) {
			android.net.Uri page = android.net.Uri.parse(last);
			url = page.getScheme() + "://" + page.getEncodedAuthority() + url;
		}
		String target = url;
		out.println("the web page leads to " + target);
		run(() -> {
			// as a web view does, each page it loads (the app's first one too) goes into its history
			if (view.copyBackForwardList().getSize() == 0 && last != null) shadowOf(view).pushEntryToHistory(last);
			android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
			// When the app's client returns true, it has handled the address itself and nothing
			// loads. Otherwise the view loads it, as a web view does.
			if (client == null || !client.shouldOverrideUrlLoading(view, target)) view.loadUrl(target);
			// An entry is added only when the view's address changed, so the app's back handling
			// sees one history entry per page.
			if (view.getUrl() != null && !view.getUrl().equals(last)) shadowOf(view).pushEntryToHistory(view.getUrl());
		});
	}

	/**
	 * Depth-first in child order, returning the first match found.
	 */
	static android.webkit.WebView webView(View v) {
		if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.webkit.WebView found = webView(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	// ---- the system: activities and services ----

	/** Idles the main looper and serves what the app asked of the system, until nothing is left. */
	void settle() {
		// Each round serves what the app asked for since the last idle. The loop ends after the
		// first round that changes nothing. The cap of 100 rounds bounds it when the app keeps
		// making new requests.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			// When this is true, a join request was answered, so another round runs to deliver the
			// broadcasts it sent.
			if (connectRequested()) changed = true;
			ShadowApplication instrumentation = shadowOf(app);
			List<IntentForResult> started = new ArrayList<>();
			// Robolectric hands out the most recent start first. Inserting each at the front puts
			// them back in the order the app made them.
			for (IntentForResult r; (r = instrumentation.getNextStartedActivityForResult()) != null; ) started.add(0, r);
			instrumentation.clearNextStartedActivities();
			// Every start found in this round takes the current top as its caller, even when one
			// round starts several activities.
			Rec caller = top();
			for (IntentForResult r : started) {
				// A plain startActivity is recorded with a negative request code, so the new
				// record keeps no caller.
				run(() -> startActivity(r.intent, caller, r.requestCode));
				changed = true;
			}
			for (Rec rec : new ArrayList<>(stack)) {
				// Activity.moveTaskToBack: the whole task goes behind the home screen
				if (!rec.movedToBack && shadowOf(rec.activity).isTaskMovedToBack()) {
					rec.movedToBack = true;
					Rec top = top();
					// The top record is paused and stopped, not necessarily the one that asked,
					// because the whole task leaves the screen.
					if (!top.stopped) run(() -> top.controller.pause().stop());
					top.stopped = true;
					inBackground = true;
					changed = true;
				}
			}
			// A copy is iterated because finished() removes entries from the stack.
			for (Rec rec : new ArrayList<>(stack)) {
				if (rec.activity.isFinishing()) {
					run(() -> finished(rec));
					changed = true;
				}
			}
			// Each recorded startService goes through the host's startService, which creates the
			// service if needed and delivers onStartCommand.
			for (Intent i; (i = instrumentation.getNextStartedService()) != null; ) {
				Intent intent = i;
				run(() -> startService(intent));
				changed = true;
			}
			if (JobSchedulerHost.hasQueuedWork()) {
				run(() -> {
					try {
						JobSchedulerHost.runQueuedWork();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				});
				changed = true;
			}
			for (String name : new ArrayList<>(services.keySet())) {
				Service s = services.get(name).get();
				// stopSelf(startId) stops the service only for its latest start
				int id = shadowOf(s).getStopSelfId(), resultId = shadowOf(s).getStopSelfResultId(), last = lastStartIds.get(name);
				if (shadowOf(s).isStoppedBySelf() && (id == last || resultId == last || (id == 0 && resultId == 0))) {
					run(() -> services.remove(name).destroy());
					changed = true;
				}
			}
			// Runs every round so ActivityManager answers stay in step with the stack and the
			// foreground state.
			tasks();
			if (!changed) return;
		}
	}

	/**
	 * Catches every throwable, errors included, and prints it. A crash inside one system step then
	 * leaves the session running, though the stack may hold a half-started activity.
	 */
	void run(Runnable r) {
		try {
			r.run();
		} catch (Throwable t) {
			out.println("the app crashed:");
			t.printStackTrace(out);
		}
	}

	@SuppressWarnings("unchecked")
	void startActivity(Intent intent, Rec caller, int requestCode) {
		ComponentName component = intent.getComponent();
		// An implicit intent is resolved through the package manager. The browser entry added in
		// session is what such web intents resolve to.
		if (component == null) {
			ResolveInfo info = packageManager.resolveActivity(intent, 0);
			if (info != null) component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		// Anything outside the app's package is only printed, so nothing from another app appears
		// on the stack.
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			out.println("the phone opens outside the app: " + intent.toUri(0));
			return;
		}
		ActivityInfo info;
		try {
			info = packageManager.getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("not in the manifest: " + component);
		}
		int flags = intent.getFlags();
		boolean newTask = (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
		// NEW_TASK with CLEAR_TASK finishes every activity first, so the new one becomes the root.
		if (newTask && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (Rec rec : new ArrayList<>(stack)) {
				rec.activity.finish();
				finished(rec);
			}
		}
		// A second NEW_TASK start equal to the root intent, such as a launcher tap, shows the
		// existing task again and starts nothing new.
		if (newTask && !stack.isEmpty() && taskRootIntent != null && intent.filterEquals(taskRootIntent)) {
			bringToFront(); // the task exists: the home screen's icon only shows it again
			return;
		}
		if (stack.isEmpty()) taskRootIntent = intent;
		inBackground = false;
		// Every launch mode other than standard counts as single top here, as does the SINGLE_TOP
		// flag.
		boolean singleTop = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
				|| (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
				|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
			Rec found = null;
			// The loop keeps going after a match, so the last match, the one highest on the stack,
			// is used.
			for (Rec rec : stack) if (rec.activity.getComponentName().equals(component)) found = rec;
			if (found != null) {
				for (Rec rec : new ArrayList<>(stack.subList(stack.indexOf(found) + 1, stack.size()))) {
					rec.activity.finish();
					finished(rec);
				}
				// Under plain CLEAR_TOP the found activity is finished too and then created anew
				// below. With single top it is kept and gets the intent through onNewIntent.
				if (!singleTop) {
					found.activity.finish();
					finished(found);
				}
			}
		}
		Rec top = top();
		if (top != null && singleTop && top.activity.getComponentName().equals(component)) {
			// A stopped activity is restarted and a resumed one is paused. Then onNewIntent is
			// called and it resumes.
			if (top.stopped) top.controller.restart();
			else top.controller.pause();
			top.controller.newIntent(intent).resume();
			top.stopped = false;
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(component.getClassName(), true, getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The old top is paused before the new activity is created. It is stopped only after the
		// new one is set up, and only when the new one is not floating.
		if (top != null && !top.stopped) top.controller.userLeaving().pause();
		Rec rec = new Rec();
		rec.intent = intent;
		rec.caller = requestCode >= 0 ? caller : null;
		rec.requestCode = requestCode;
		rec.controller = Robolectric.buildActivity(cls, intent);
		rec.activity = rec.controller.get();
		stack.add(rec);
		// setup runs create, start, post-create, resume and makes the window visible. floating is
		// read only afterwards, from the created window.
		rec.controller.setup();
		rec.floating = rec.activity.getWindow().isFloating()
				|| rec.activity.getWindow().getWindowStyle().getBoolean(com.android.internal.R.styleable.Window_windowIsTranslucent, false);
		if (top != null && !top.stopped && !rec.floating) {
			top.controller.stop();
			top.stopped = true;
		}
	}

	/**
	 * Removes one activity in the platform's order: pause it, deliver its result, resume the one
	 * below, then stop and destroy it. A record no longer on the stack is ignored, so calling
	 * twice has no effect.
	 */
	void finished(Rec rec) {
		if (!stack.contains(rec)) return;
		boolean wasTop = rec == top();
		stack.remove(rec);
		if (!rec.stopped) rec.controller.pause();
		if (rec.caller != null && stack.contains(rec.caller)) {
			// The result code and data are what the finishing activity set. Robolectric's
			// receiveResult matches them to the request made with this record's intent.
			shadowOf(rec.caller.activity).receiveResult(rec.intent, shadowOf(rec.activity).getResultCode(),
					shadowOf(rec.activity).getResultIntent());
		}
		Rec top = top();
		// The activity below resumes only when the finished one was on top and the app is in the
		// foreground. Finishing from the background leaves it stopped.
		if (wasTop && top != null && !inBackground) {
			if (top.stopped) top.controller.restart();
			top.controller.resume();
			top.stopped = false;
		}
		// The finished record is already off the stack, so any SurfaceView in its window loses its
		// surface here, before the record is stopped and destroyed.
		surfaces(); // its window goes: its surfaces with it
		if (!rec.stopped) rec.controller.stop();
		rec.stopped = true;
		rec.controller.destroy();
		// With the task empty, the next start becomes a new root and sets taskRootIntent again.
		if (stack.isEmpty()) taskRootIntent = null;
	}

	/**
	 * Only leaves the home screen. A stopped top activity gets restart then resume; an activity
	 * that is already running is left as it is.
	 */
	void bringToFront() {
		Rec top = top();
		inBackground = false;
		if (top != null && top.stopped) {
			top.controller.restart().resume();
			top.stopped = false;
		}
	}

	@SuppressWarnings("unchecked")
	static final String PUSH_CLIENT = "com.google.android.gsf";
	/**
	 * Made up once per session, so every registration in one run gets the same id.
	 */
	final String pushRegistrationId = "phone-" + java.util.UUID.randomUUID();

	void startService(Intent intent) throws RuntimeException {
		// A registration request addressed to the push client package never reaches a service. It
		// is answered directly with the broadcast the app waits for.
		if (PUSH_CLIENT.equals(intent.getPackage()) && "com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
			// the push client answers a registration with an id made up for this install
			String asking = ((android.app.PendingIntent) intent.getParcelableExtra("app")).getCreatorPackage();
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(asking)
					.setPackage(asking).putExtra("registration_id", pushRegistrationId));
			out.println("push client: registered " + asking + " as " + pushRegistrationId);
			return;
		}
		ResolveInfo info = packageManager.resolveService(intent, 0);
		// An explicit component wins. Otherwise the manifest's resolution is used, and an intent
		// matching no service is only reported.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: info != null ? info.serviceInfo.name : null;
		if (name == null) {
			out.println("no service for " + intent);
			return;
		}
		ServiceController<? extends Service> controller = services.get(name);
		try {
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name, true,
						getClass().getClassLoader()), intent).create();
				services.put(name, controller);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// For example, the first start of any service gets id 1. Starting the same service again
		// gets id 2, which becomes its latest and the only id that stopSelf(id) accepts.
		lastStartIds.put(name, ++startId);
		controller.withIntent(intent).startCommand(0, startId);
	}

	Rec top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/**
	 * For example, `wait 120` runs frames of 50, 50 and 20 ms, each followed by a 2 ms real sleep
	 * and a settle. A value of 0 or less lets no time pass.
	 */
	void passTime(long ms) throws InterruptedException {
		// The clock moves in frames of 50 ms; background threads get a little real time in each.
		for (long done = 0; done < ms; done += 50) {
			frame(Math.min(50, ms - done));
			Thread.sleep(2);
			settle();
		}
	}

	/**
	 * Reused from frame to frame and made again only when the window size changes. What is drawn
	 * into it is never read.
	 */
	Bitmap scratch;

	/** Lets ms pass and draws the windows once, as the display does each frame (this drives
	 * computeScroll, e.g. a drawer sliding open). */
	void frame(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		surfaces();
		Rec top = top();
		if (top == null || inBackground) return;
		View decor = top.activity.getWindow().getDecorView();
		// A window not yet laid out has zero size and cannot back a bitmap, so only the clock
		// moves.
		if (decor.getWidth() <= 0 || decor.getHeight() <= 0) return;
		if (scratch == null || scratch.getWidth() != decor.getWidth() || scratch.getHeight() != decor.getHeight())
			scratch = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scratch);
		decor.draw(canvas);
		for (Dialog d : dialogs()) d.getWindow().getDecorView().draw(canvas);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Host behaviour: a SurfaceView gets its surface once it is laid out and shown (its holder's
	 * callbacks hear surfaceCreated and surfaceChanged) and loses it when it goes: hidden, removed,
	 * or its window no longer shows (surfaceDestroyed).
	 */
	void surfaces() {
		List<SurfaceView> shown = new ArrayList<>();
		if (!inBackground) {
			// Only started activities count, so a stopped one below an opaque activity has no
			// surface. In the background nothing counts, and every surface is destroyed.
			for (Rec rec : stack) if (!rec.stopped) surfaceViews(rec.activity.getWindow().getDecorView(), shown);
			for (Dialog d : dialogs()) surfaceViews(d.getWindow().getDecorView(), shown);
		}
		for (SurfaceView v : new ArrayList<>(withSurface)) {
			if (shown.contains(v)) continue;
			withSurface.remove(v);
			for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) c.surfaceDestroyed(v.getHolder());
		}
		for (SurfaceView v : shown) {
			if (withSurface.contains(v)) continue;
			withSurface.add(v);
			for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
				c.surfaceCreated(v.getHolder());
				c.surfaceChanged(v.getHolder(), shadowOf(v).getFakeSurfaceHolder().getRequestedFormat(), v.getWidth(), v.getHeight());
			}
		}
	}

	/**
	 * An invisible view hides its whole subtree. A SurfaceView with zero width or height is not
	 * counted until it is laid out.
	 */
	void surfaceViews(View v, List<SurfaceView> found) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof SurfaceView && v.getWidth() > 0 && v.getHeight() > 0) found.add((SurfaceView) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaceViews(((ViewGroup) v).getChildAt(i), found);
	}

	/** Says what changed: the activity on top, dialogs opened or closed, new toasts. */
	void report() {
		// Serves pending work, lets two frames pass so layout and posted animations can run, then
		// serves what those frames started. Only after that are changes compared.
		settle();
		run(() -> frame(16));
		run(() -> frame(16));
		settle();
		Rec top = top();
		String now = inBackground || top == null ? "home screen" : top.activity.getClass().getName();
		// Prints only on change. lastTop holds the previous value, and the home screen counts as a
		// value.
		if (!now.equals(lastTop)) out.println("on top: " + now);
		lastTop = now;
		List<Dialog> dialogs = dialogs();
		for (Dialog d : dialogs) if (!lastDialogs.contains(d)) out.println("dialog opened: " + d.getClass().getSimpleName());
		for (Dialog d : lastDialogs) if (!dialogs.contains(d)) out.println("dialog closed: " + d.getClass().getSimpleName());
		lastDialogs = dialogs;
		notifications(true);
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toastsSeen < shown.size(); toastsSeen++) {
			Toast t = shown.get(toastsSeen);
			String text = toastText(t);
			// Keeps the toast's text, the uptime it was seen and how long it shows: 3500 ms for
			// LENGTH_LONG, else 2000. screen uses these to list only toasts still up.
			toasts.add(new Object[] {text, SystemClock.uptimeMillis(), t.getDuration() == Toast.LENGTH_LONG ? 3500L : 2000L});
			out.println("toast: " + text);
		}
		out.flush();
	}

	String toastText(Toast t) {
		// Reads the text Robolectric keeps for a toast made from text. A toast with its own view
		// falls back to that view's texts joined by spaces.
		String text = ReflectionHelpers.getField(shadowOf(t), "text");
		if (text == null && t.getView() != null) {
			StringBuilder b = new StringBuilder();
			texts(t.getView(), b);
			text = b.toString().trim();
		}
		return text;
	}

	/**
	 * Depth first, each TextView's text followed by one space. Callers trim the result.
	 */
	void texts(View v, StringBuilder b) {
		if (v instanceof TextView) b.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
	}

	// ---- windows and views ----

	/** The showing dialogs of the activity on top (and of no activity), the top one last. */
	List<Dialog> dialogs() {
		List<Dialog> list = new ArrayList<>();
		Rec top = top();
		if (inBackground) return list;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Activity owner = activityOf(d.getContext());
			if (d.isShowing() && (owner == null || (top != null && owner == top.activity)) && !list.contains(d)) list.add(d);
		}
		return list;
	}

	/**
	 * Unwraps wrapper contexts, such as a theme wrapper around an activity, until an activity
	 * turns up. Null for the application or any other non-activity base.
	 */
	static Activity activityOf(Context c) {
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	View topRoot() {
		List<Dialog> d = dialogs();
		// The newest showing dialog takes input before its activity.
		if (!d.isEmpty()) return d.get(d.size() - 1).getWindow().getDecorView();
		if (top() == null || inBackground) throw new Refused("the home screen is showing");
		return top().activity.getWindow().getDecorView();
	}

	View find(String name) {
		View root = topRoot();
		List<View> hits = new ArrayList<>();
		// Tries each pass in order and stops at the first that finds anything. The first hit in
		// depth-first order wins. For example, "sav" matches nothing by id or whole text, so pass
		// 2 finds a button reading "Save".
		for (int pass = 0; pass < 3 && hits.isEmpty(); pass++) collect(root, name, pass, hits);
		if (hits.isEmpty()) throw new Refused("no shown view \"" + name + "\" on the top window; try screen");
		return hits.get(0);
	}

	/** pass 0: id name or exact text; 1: text ignoring case; 2: text containing it. */
	void collect(View v, String name, int pass, List<View> hits) {
		// Hidden views and all their children are skipped, so only what the user could see is
		// matched.
		if (v.getVisibility() != View.VISIBLE) return;
		String text = v instanceof TextView ? ((TextView) v).getText().toString()
				: v.getContentDescription() != null ? v.getContentDescription().toString() : null;
		String hint = v instanceof TextView && ((TextView) v).getHint() != null ? ((TextView) v).getHint().toString() : null;
		// Pass 0 also matches id names and hints. Pass 1 matches text or hint ignoring case. Pass
		// 2 matches only a text containing the name.
		boolean hit = pass == 0 ? name.equals(idName(v)) || name.equals(text) || name.equals(hint)
				: pass == 1 ? name.equalsIgnoreCase(text) || name.equalsIgnoreCase(hint)
				: text != null && text.toLowerCase().contains(name.toLowerCase());
		if (hit) hits.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), name, pass, hits);
	}

	String idName(View v) {
		// Ids of zero or less have no resource entry. An id that the resources do not know throws,
		// and that also gives null.
		if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	/** A finger on the middle of the view, as the window gets it. */
	void touch(View v, boolean longPress) {
		// Touches go to the root, so parents can intercept them as on a device. A centre outside
		// the window is first scrolled into view and the location read again after a frame.
		View root = v.getRootView();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		if (at[0] + v.getWidth() / 2 < 0 || at[1] + v.getHeight() / 2 < 0
				|| at[0] + v.getWidth() / 2 >= root.getWidth() || at[1] + v.getHeight() / 2 >= root.getHeight()) {
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
			frame(16);
			v.getLocationInWindow(at);
		}
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for the long-press timeout plus 100 ms lets the view's long-press callback run
		// before the finger lifts. A plain tap holds for 50 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
		long up = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		out.println((longPress ? "long-tapped " : "tapped ") + describe(v) + (v.isEnabled() ? "" : " (it is disabled)"));
	}

	/**
	 * The last word is the row number and the first word, if there are more, names the list. `pick
	 * 3` uses the list drawn last; `pick items 3` finds the view "items" first.
	 */
	void pick(String rest) {
		String[] a = rest.split("\\s+");
		int position = Integer.parseInt(a[a.length - 1]);
		View list = null;
		if (a.length > 1) list = find(a[0]);
		else {
			List<View> lists = new ArrayList<>();
			lists(topRoot(), lists);
			if (lists.isEmpty()) throw new Refused("no list on the top window");
			list = lists.get(lists.size() - 1); // the one drawn last, on top (e.g. an open drawer's)
		}
		View row;
		if (list instanceof AbsListView) {
			AbsListView l = (AbsListView) list;
			// setSelection brings the row into view and the frame lays it out. The child index is
			// relative to the first visible row; for example, first visible 10 and position 12
			// give child 2.
			l.setSelection(position);
			frame(16);
			row = l.getChildAt(position - l.getFirstVisiblePosition());
			if (row == null) throw new Refused("no row " + position + " (" + l.getCount() + " rows)");
			// Calls the item click listener directly, as a tap on the row would lead to.
			l.performItemClick(row, position, l.getItemIdAtPosition(position));
			out.println("picked row " + position + " of " + describe(l));
		} else if (list instanceof RecyclerView) {
			RecyclerView r = (RecyclerView) list;
			r.scrollToPosition(position);
			frame(16);
			// After the scroll and a frame the holder is bound. The row is then touched for real,
			// since a RecyclerView has no item click of its own.
			RecyclerView.ViewHolder holder = r.findViewHolderForAdapterPosition(position);
			if (holder == null) throw new Refused("no row " + position + " (" + r.getAdapter().getItemCount() + " rows)");
			touch(holder.itemView, false);
		} else throw new Refused(describe(list) + " is no list");
	}

	void lists(View v, List<View> found) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof AbsListView || v instanceof RecyclerView) found.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), found);
	}

	/**
	 * For example: Button #ok "OK" [tappable]. Text wins over a hint, and a view without text
	 * shows its content description.
	 */
	String describe(View v) {
		StringBuilder b = new StringBuilder(v.getClass().getSimpleName());
		String id = idName(v);
		if (id != null) b.append(" #").append(id);
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0) b.append(" \"").append(t.getText().toString().replace("\n", "\\n")).append('"');
			else if (t.getHint() != null) b.append(" hint \"").append(t.getHint()).append('"');
		} else if (v.getContentDescription() != null) b.append(" desc \"").append(v.getContentDescription()).append('"');
		if (!v.isEnabled()) b.append(" [disabled]");
		if (v instanceof Checkable) b.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
		if (v instanceof AbsListView) b.append(" (").append(((AbsListView) v).getCount()).append(" rows)");
		if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) b.append(" (").append(((RecyclerView) v).getAdapter().getItemCount()).append(" rows)");
		if (v.hasOnClickListeners() || v.isClickable()) b.append(" [tappable]");
		return b.toString();
	}

	/**
	 * Prints views that have an id name, text, a click action, or are fields, lists or checkables.
	 * Indentation grows only below printed views, so unnamed layout wrappers add no depth.
	 */
	void listViews(View v, int depth) {
		if (v.getVisibility() != View.VISIBLE) return;
		boolean show = idName(v) != null || (v instanceof TextView && ((TextView) v).length() > 0) || v.isClickable()
				|| v instanceof EditText || v instanceof AbsListView || v instanceof RecyclerView || v instanceof Checkable;
		if (show) out.println("  ".repeat(depth + 1) + describe(v));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) listViews(g.getChildAt(i), show ? depth + 1 : depth);
		}
	}

	void screen() {
		Rec top = top();
		if (inBackground || top == null) {
			out.println("home screen (the app is in the background)");
			return;
		}
		StringBuilder names = new StringBuilder();
		for (Rec r : stack) names.append(' ').append(r.activity.getClass().getSimpleName());
		out.println("activity: " + top.activity.getClass().getName() + "   title \"" + top.activity.getTitle() + "\"   stack:" + names);
		listViews(top.activity.getWindow().getDecorView(), 0);
		for (Dialog d : dialogs()) {
			out.println("dialog " + d.getClass().getSimpleName() + (isCancelable(d) ? "" : " (not cancelable)") + ":");
			listViews(d.getWindow().getDecorView(), 0);
		}
		long now = SystemClock.uptimeMillis();
		// A toast is listed while its uptime age is under its duration. For example, a short toast
		// seen 1500 ms ago still shows.
		for (Object[] t : toasts) if (now - (Long) t[1] < (Long) t[2]) out.println("toast: " + t[0]);
	}

	static boolean isCancelable(Dialog d) {
		// Dialog has no public getter for this flag, so the field is read by reflection.
		return ReflectionHelpers.getField(d, "mCancelable");
	}

	void shot(String file) throws Exception {
		Rec top = top();
		if (top == null || inBackground) throw new Refused("the home screen is showing");
		View decor = top.activity.getWindow().getDecorView();
		// Unlike frame, this draws to a new bitmap on black, so parts the window leaves
		// transparent come out black.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		decor.draw(canvas);
		for (Dialog d : dialogs()) {
			Window w = d.getWindow();
			WindowManager.LayoutParams p = w.getAttributes();
			// The dim alpha is dimAmount scaled to 255 and truncated. For example, 0.6 gives 153
			// black over everything drawn so far.
			if ((p.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (p.dimAmount * 255), 0, 0, 0));
			View v = w.getDecorView();
			Rect place = new Rect();
			// Places each dialog window inside the screen by its gravity, with centre when none is
			// set, and its x and y offsets.
			Gravity.apply(p.gravity == 0 ? Gravity.CENTER : p.gravity, v.getWidth(), v.getHeight(),
					new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), p.x, p.y, place);
			canvas.save();
			canvas.translate(place.left, place.top);
			v.draw(canvas);
			canvas.restore();
		}
		File f = new File(file).getAbsoluteFile();
		// Missing folders on the way to the file are created. The path is taken relative to the
		// working directory.
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		out.println("saved " + f + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	// ---- Wi-Fi and pushes ----

	void wifi(String[] a) throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager scm = shadowOf(cm);
		switch (a[0]) {
		case "on":
		case "off": {
			boolean on = a[0].equals("on");
			// Turning Wi-Fi off also leaves the network first, so receivers see the disconnect
			// before the state change.
			wifi.setWifiEnabled(on);
			if (!on) wifi(new String[] {"leave"});
			app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
					on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
			out.println("Wi-Fi " + a[0]);
			break;
		}
		case "scan": {
			List<ScanResult> results = new ArrayList<>();
			for (int i = 1; i < a.length; i++) {
				// An entry like "Home:-70" gives SSID Home at -70 dBm; without a level it is -50.
				// The BSSID comes from the entry's position, so the third entry gets ...:00:03.
				String[] s = a[i].split(":");
				ScanResult r = new ScanResult();
				r.SSID = s[0];
				r.BSSID = String.format("02:00:00:00:%02x:%02x", i / 256, i % 256);
				r.level = s.length > 1 ? Integer.parseInt(s[1]) : -50;
				r.frequency = 2437;
				r.capabilities = "[WPA2-PSK-CCMP][ESS]";
				results.add(r);
			}
			shadowOf(wifi).setScanResults(results);
			app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
			out.println("Wi-Fi sees " + results.size() + " access point(s)");
			break;
		}
		case "join": {
			// The BSSID is taken from the scan when the SSID is in it, else a fixed one. The
			// address is the given one, or 127.0.0.1.
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID(a[1]);
			shadowOf(info).setBSSID(wifi.getScanResults().stream().filter(r -> r.SSID.equals(a[1])).map(r -> r.BSSID).findFirst().orElse("02:00:00:00:00:01"));
			shadowOf(info).setMacAddress("02:00:00:00:00:02");
			shadowOf(info).setNetworkId(1);
			shadowOf(info).setRssi(-50);
			shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
			shadowOf(info).setInetAddress(InetAddress.getByName(a.length > 2 ? a[2] : "127.0.0.1"));
			shadowOf(wifi).setConnectionInfo(info);
			// Called before the broadcasts so the LAN settings and DHCP info are ready when
			// receivers react.
			joined(a[1], info);
			NetworkInfo net = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			scm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
			scm.setActiveNetworkInfo(net);
			networkBroadcasts(net, info);
			out.println("Wi-Fi joined " + a[1]);
			break;
		}
		case "leave": {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setNetworkId(-1);
			shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.DISCONNECTED);
			shadowOf(wifi).setConnectionInfo(info);
			joined(null, info);
			NetworkInfo net = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
			scm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
			// The active network falls back to what the connectivity shadow holds for mobile.
			scm.setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
			networkBroadcasts(net, info);
			out.println("Wi-Fi left the network");
			break;
		}
		// Notes a key, "" when none is given, and an optional host:port. A network noted without a
		// place uses the start settings when joined.
		case "net": networks.put(a[1], new String[] {a.length > 2 ? a[2] : "", a.length > 3 ? a[3] : null}); out.println("network " + a[1] + " noted"); break;
		default: out.println("wifi on|off|scan|join|leave|net");
		}
	}

	/**
	 * Host behaviour: the network now joined (null: none). A LAN search reaches the devices of that
	 * network: the place `wifi net` gave it, else the start settings lansearch.address/port.
	 */
	void joined(String ssid, WifiInfo info) {
		joinedSsid = ssid;
		String[] net = ssid == null ? null : networks.get(ssid);
		// For example, a place "h:8080" sets lansearch.address to h and lansearch.port to 8080.
		String[] place = net != null && net[1] != null ? net[1].split(":") : new String[] {startLanAddress, startLanPort};
		for (int i = 0; i < 2; i++) {
			String key = i == 0 ? "lansearch.address" : "lansearch.port";
			// A null setting clears the property, so the LAN search sees it unset.
			if (place[i] == null) System.clearProperty(key);
			else System.setProperty(key, place[i]);
		}
		// A new object every time. connectRequested tells the app's own join request apart from
		// the host's by comparing against this one by identity.
		hostDhcp = new android.net.DhcpInfo();
		if (ssid != null) hostDhcp.ipAddress = hostDhcp.serverAddress = hostDhcp.gateway = 0x0100007f;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(hostDhcp);
	}

	/**
	 * Host behaviour: the app asked to join a network (WifiManager addNetwork/enableNetwork and
	 * reconnect, which Robolectric answers at once with the SSID in the connection info and, last,
	 * new DHCP info).
	 * The host joins it when Wi-Fi is on, the network is in the scan and the key is the one `wifi
	 * net` gave it (if any); otherwise it goes back to the network it was on.
	 */
	boolean connectRequested() {
		if (app == null) return false;
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo now = wifi.getConnectionInfo();
		// Nothing to do unless the DHCP info is no longer the host's object, there is connection
		// info and the app enabled a network. Answering calls joined, which sets a new host
		// object, so the same request is not served twice.
		if (wifi.getDhcpInfo() == hostDhcp || now == null || shadowOf(wifi).getLastEnabledNetwork() == null) return false;
		String ssid = now.getSSID().replaceAll("\"", "");
		android.net.wifi.WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		// The stored key is quoted. For example, "\"secret\"" gives secret, and no configuration
		// or no key gives "".
		String key = config == null || config.preSharedKey == null ? "" : config.preSharedKey.replaceAll("^\"|\"$", "");
		boolean inRange = wifi.getScanResults().stream().anyMatch(r -> r.SSID.equals(ssid));
		String[] net = networks.get(ssid);
		// Checks run in this order: Wi-Fi off, then not in the scan, then key. A network never
		// noted with `wifi net` takes any key.
		String why = !wifi.isWifiEnabled() ? "Wi-Fi is off" : !inRange ? "not in range" : net != null && !net[0].equals(key) ? "wrong key" : null;
		try {
			if (why == null) {
				out.println("the app asked to join " + ssid);
				wifi(new String[] {"join", ssid});
			} else {
				out.println("the app asked to join " + ssid + ": failed (" + why + ")");
				// On failure the host goes back to the network it was on, or leaves, undoing the
				// SSID that Robolectric set at once.
				wifi(joinedSsid == null ? new String[] {"leave"} : new String[] {"join", joinedSsid});
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Returning true makes settle run another round, so the broadcasts sent here reach the
		// app.
		return true;
	}

	/**
	 * Sends the Wi-Fi state broadcast and then the connectivity broadcast, so receivers of either
	 * one hear of the change.
	 */
	void networkBroadcasts(NetworkInfo net, WifiInfo info) {
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, net).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, net).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, net.getType()));
	}

	void push(String[] a) throws InterruptedException {
		Bundle extras = new Bundle();
		for (int i = 1; i < a.length; i++) {
			// Each word is key[:type]=value. For example, `n:long=now` puts the current time as a
			// long, `c:int=3` an int, and `t="a b"` the string "a b". A word without = gives an
			// empty string.
			String[] kv = unquote(a[i]).split("=", 2);
			String[] key = kv[0].split(":");
			String value = kv.length > 1 ? unquote(kv[1]) : "";
			String type = key.length > 1 ? key[1] : "string";
			if (type.equals("long")) extras.putLong(key[0], value.equals("now") ? System.currentTimeMillis() : Long.parseLong(value));
			else if (type.equals("int")) extras.putInt(key[0], Integer.parseInt(value));
			else extras.putString(key[0], value);
		}
		Intent intent;
		if (a[0].equals("gcm")) {
			// The category and the package set below address the message to this app only.
			intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(extras);
			// GCM stamps each message with the time it was sent.
			if (!extras.containsKey("google.sent_time")) intent.putExtra("google.sent_time", System.currentTimeMillis());
		} else if (a[0].equals("udp")) {
			// All given extras go nested in one bundle under PushCastPayload, not on the intent
			// itself.
			intent = new Intent("com.jcloud.notification.UDP_BROADCAST").putExtra("PushCastPayload", extras);
		} else {
			out.println("push gcm|udp [key=value]...");
			return;
		}
		intent.setPackage(app.getPackageName());
		// Services already running are noted, so the wait below watches only those the push
		// starts.
		List<String> running = new ArrayList<>(services.keySet());
		app.sendBroadcast(intent);
		out.println("push delivered: " + intent + " " + intent.getExtras());
		// the services the push started get a moment to do their work
		settle();
		// Waits up to 5 s of real time while any newly started service is still running, settling
		// each time. It ends early once they have all stopped themselves.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& services.keySet().stream().anyMatch(name -> !running.contains(name)); ) {
			Thread.sleep(5);
			settle();
		}
	}

	/**
	 * Host behaviour: what ActivityManager tells of the app: its process (foreground while one of
	 * its activities shows) and its task (base and top activity).
	 */
	void tasks() {
		// A signature of the state. For example, "foreground" followed by root>top component
		// names. ActivityManager is updated only when it changes.
		String now = (inBackground || stack.isEmpty() ? "background" : "foreground")
				+ (stack.isEmpty() ? "" : stack.get(0).activity.getComponentName() + ">" + top().activity.getComponentName());
		if (now.equals(lastTasks)) return;
		lastTasks = now;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				android.os.Process.myPid(), new String[] {app.getPackageName()});
		process.uid = android.os.Process.myUid();
		// Cached while the home screen shows or no activity exists, foreground otherwise.
		process.importance = inBackground || stack.isEmpty() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		List<ActivityManager.AppTask> appTasks = new ArrayList<>();
		// One task when the stack is not empty. Its recent-task entry carries the root intent, as
		// an app's own AppTask list shows it.
		if (!stack.isEmpty()) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = stack.get(0).activity.getComponentName();
			task.topActivity = top().activity.getComponentName();
			task.numActivities = stack.size();
			tasks.add(task);
			ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
			recent.baseActivity = task.baseActivity;
			recent.topActivity = task.topActivity;
			recent.numActivities = task.numActivities;
			recent.baseIntent = taskRootIntent;
			ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
			shadowOf(appTask).setTaskInfo(recent);
			appTasks.add(appTask);
		}
		shadowOf(am).setProcesses(List.of(process));
		shadowOf(am).setTasks(tasks);
		shadowOf(am).setAppTasks(appTasks);
	}

	/** The posted notifications (all, or only those posted since the last look), in one line each. */
	void notifications(boolean onlyNew) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager snm = shadowOf(nm);
		List<Notification> all = snm.getAllNotifications();
		// Only the full listing says "no notifications". The check uses every notification the
		// shadow holds, while the loop lists the active ones.
		if (!onlyNew && all.isEmpty()) out.println("no notifications");
		List<Notification> seen = new ArrayList<>();
		for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
			Notification n = sbn.getNotification();
			seen.add(n);
			// Each notification is checked with contains against those listed last time. seen then
			// replaces that list, so a notification no longer active stops counting as seen.
			if (onlyNew && notificationsSeen.contains(n)) continue;
			StringBuilder b = new StringBuilder();
			RemoteViews content = n.contentView;
			// A custom content view is inflated into a scratch layout to read its texts. Otherwise
			// the title and text extras are shown, and a missing one prints as "null".
			if (content != null) texts(content.apply(app, new android.widget.FrameLayout(app)), b);
			else b.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
			out.println((onlyNew ? "notification posted: #" : "notification #") + sbn.getId() + " (channel " + n.getChannelId()
					+ ((n.defaults & Notification.DEFAULT_SOUND) != 0 ? ", sound" : ", silent") + "): " + b.toString().trim());
		}
		notificationsSeen = seen;
	}

	/** Taps a notification in the shade: its content intent is sent; an auto-cancel one goes away. */
	void tapNotification(int id) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(id);
		if (n == null) throw new Refused("no notification #" + id + "; try notifications");
		out.println("tapped notification #" + id);
		// An auto-cancel notification is removed before its intent is sent, as the shade does on a
		// tap.
		if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(id);
		try {
			n.contentIntent.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			out.println("its intent was cancelled by the app: nothing opens");
		}
	}

	static String unquote(String s) {
		// Strips one pair of outer quotes, and only when both ends have one. A lone quote
		// character is left unchanged.
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	/** "a b c" -> {a, "b c"}; "\"a b\" c" -> {a b, c}. */
	static String[] splitFirst(String s) {
		// A quoted first argument may hold spaces and ends at the next quote. The remainder is
		// trimmed and unquoted.
		if (s.startsWith("\"")) {
			int end = s.indexOf('"', 1);
			return new String[] {s.substring(1, end), unquote(s.substring(end + 1).trim())};
		}
		String[] w = s.split("\\s+", 2);
		return new String[] {w[0], w.length > 1 ? unquote(w[1]) : ""};
	}
}
