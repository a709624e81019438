package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager;
import com.lorsatec.sdk.p2p.device.P2PDev;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import camera.CameraStandIn;

/**
 * DISetupActivity of the OV camera of stubs/camera/cameras.properties (the series the door chime
 * commands go through), as the admin-password dialog opens it ("index" extra): the camera
 * stand-in runs in-process on free ports, with extra camera-file lines for that camera; the
 * camera is stored and connected as the app does, through P2PDevManager.
 */
final class DISetupScreens {
	static final String DID = "COLS-200002-FGHIJ";

	final CameraStandIn cameras;
	final P2PDevManager manager;
	final P2PDev device;
	final ActivityController<DISetupActivity> controller;

	/** cameraLines: "key=value" settings of the OV camera, e.g. "di.0.sn=1". */
	DISetupScreens(String... cameraLines) throws IOException {
		StringBuilder file = new StringBuilder(new String(Files.readAllBytes(Paths.get(CameraStandIn.DEFAULT_CAMERA_FILE)), StandardCharsets.UTF_8));
		Properties properties = new Properties();
		properties.load(new StringReader(file.toString()));
		String prefix = "";
		for (String name : properties.stringPropertyNames()) {
			if (name.endsWith(".did") && DID.equals(properties.getProperty(name).trim())) {
				prefix = name.substring(0, name.length() - "did".length());
			}
		}
		for (String line : cameraLines) {
			file.append('\n').append(prefix).append(line);
		}
		Path cameraFile = Files.createTempFile("cameras", ".properties");
		cameraFile.toFile().deleteOnExit();
		Files.write(cameraFile, file.toString().getBytes(StandardCharsets.UTF_8));
		cameras = new CameraStandIn(cameraFile.toString());
		cameras.start("127.0.0.1", 0, 0);
		System.setProperty("pppp.port", String.valueOf(cameras.p2pPort()));

		Context app = RuntimeEnvironment.getApplication();
		manager = P2PDevManager.Companion.getInstance(app);
		P2PDev.initAll();
		P2PDev.setNetworkAvailable(true);
		// the manager outlives a test; a camera an earlier test left is removed first
		manager.deleteDevice(DID);
		manager.addDevice("Garden gate", DID, cameras.setting(DID, "viewPassword"));
		int index = manager.getDeviceIndex(DID);
		device = manager.getDevice(index);
		device.startConn(0);
		waitFor(device::isAuthorized);

		controller = Robolectric.buildActivity(DISetupActivity.class, new Intent(app, DISetupActivity.class).putExtra("index", index)).setup();
	}

	void close() throws IOException {
		controller.pause().stop().destroy();
		manager.deleteDevice(DID);
		cameras.stop();
	}

	String camera(String key) {
		return cameras.setting(DID, key);
	}

	/** The step fragment BaseFragment shows. */
	Fragment screen() {
		Fragment base = controller.get().getFragmentManager().findFragmentById(R.id.fragmentMain);
		return base.getChildFragmentManager().findFragmentById(R.id.fragmentMain);
	}

	@SuppressWarnings("unchecked")
	<T extends Fragment> T waitForScreen(Class<T> type) {
		waitFor(() -> type.isInstance(screen()) && screen().isResumed());
		return (T) screen();
	}

	View view(int id) {
		return screen().getView().findViewById(id);
	}

	void tap(int id) {
		View view = view(id);
		assertTrue(view.isShown() && view.isEnabled());
		view.performClick();
		idle();
	}

	/** The row at position of a list of the current screen, laid out. */
	View row(int listId, int position) {
		RecyclerView list = (RecyclerView) view(listId);
		waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	int rows(int listId) {
		RecyclerView list = (RecyclerView) view(listId);
		waitFor(() -> list.getAdapter() != null);
		return list.getAdapter().getItemCount();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the latest dialog (a CustomDialog's leftButtonLayout or rightButtonLayout). */
	static void tapDialog(int id) {
		View view = dialog().findViewById(id);
		assertTrue(view.isShown());
		view.performClick();
		idle();
	}

	/** Scrolls to and taps the row at position of the latest dialog's list. */
	static void pickInDialog(int position) {
		ListView list = dialog().findViewById(R.id.listViewContent);
		list.setSelection(position);
		waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Runs the main looper until condition holds; replies come from real network threads. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
