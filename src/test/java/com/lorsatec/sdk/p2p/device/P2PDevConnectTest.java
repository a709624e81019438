package com.lorsatec.sdk.p2p.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import camera.CameraStandIn;

/**
 * P2PDev through the PPPP stand-in to the camera stand-in, started here on free ports of this
 * machine with the cameras of stubs/camera/cameras.properties.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P2PDevConnectTest {
	private CameraStandIn cameras;
	private final List<P2PDev> devices = new ArrayList<>();

	/** Keeps what one P2PDev reports: status codes and IO control replies. */
	private static class Listener implements IAVListener, IRecvIOCtrlListener {
		/**
		 * Blocking queues let the test thread wait for codes and replies that the SDK delivers
		 * from its own threads.
		 */
		final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
		final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();

		@Override
		public void updateAVInfo(int infoType, Object obj, int value1, int value2) {
			statuses.add(infoType);
		}

		@Override
		public void updateAVInfo2(int infoType, Object obj, int value1, int value2) {
		}

		@Override
		public void updateVFrame(Bitmap bitmap, Object obj) {
		}

		@Override
		public void onRecvIOCtrlData(int ioCtrlType, Object obj, byte[] data) {
			replies.add(new Object[]{ioCtrlType, data});
		}

		/** The first of the codes that arrives. */
		int awaitStatus(Integer... codes) throws InterruptedException {
			// Codes not in the list are dropped. If none arrives within 20 s, poll gives null and
			// the assertion fails the test.
			while (true) {
				Integer status = statuses.poll(20, TimeUnit.SECONDS);
				assertNotNull("no status", status);
				if (Arrays.asList(codes).contains(status)) {
					return status;
				}
			}
		}

		byte[] awaitReply(int ioCtrlType) throws InterruptedException {
			while (true) {
				Object[] reply = replies.poll(20, TimeUnit.SECONDS);
				assertNotNull("no reply " + ioCtrlType, reply);
				// Replies of other IO control types, such as unsolicited notices, are skipped.
				if ((Integer) reply[0] == ioCtrlType) {
					return (byte[]) reply[1];
				}
			}
		}
	}

	@Before
	public void startCameras() throws Exception {
		cameras = new CameraStandIn(CameraStandIn.DEFAULT_CAMERA_FILE);
		cameras.start("127.0.0.1", 0, 0);
		System.setProperty("pppp.port", String.valueOf(cameras.p2pPort()));
		P2PDev.initAll();
		P2PDev.setNetworkAvailable(true);
	}

	@After
	public void stopCameras() throws Exception {
		// Devices are stopped before the cameras so that no session outlives its server.
		for (P2PDev device : devices) {
			device.stopConn(true);
		}
		cameras.stop();
		P2PDev.deinitAll();
	}

	/** Created, initialized and connected as P2PDevManager does. */
	private Listener connect(String did, String password) {
		Listener listener = new Listener();
		P2PDev device = new P2PDev();
		device.setCam_name("Front door");
		device.setDev_id1(did);
		device.setView_pwd(password);
		device.assembleUID();
		device.regRecvIOCtrlListener(listener);
		device.regAVListener(listener);
		devices.add(device);
		// The listeners are registered before startConn so that the first status codes are not
		// lost.
		device.startConn(0);
		return listener;
	}

	@Test
	public void connectsShowsPictureAndAnswersIoCtrl() throws Exception {
		for (String did : cameras.dids()) {
			Listener listener = connect(did, cameras.setting(did, "viewPassword"));
			// connect has just appended this camera's device, so it is the last in the list.
			P2PDev device = devices.get(devices.size() - 1);
			assertEquals(did, P2PDev.CONN_INFO_CONNECTED, listener.awaitStatus(P2PDev.CONN_INFO_CONNECT_WRONG_DID, P2PDev.CONN_INFO_CONNECT_WRONG_PWD, P2PDev.CONN_INFO_CONNECTED));

			// device information, then the picture the device list shows
			listener.awaitReply(6);
			// the OV series asks for a picture only 1 s of uptime after the last video stop; the
			// test clock starts near 0 and moves only when told
			SystemClock.sleep(1000);
			// A return of 0 means the request was sent; the picture itself arrives later as
			// OM_GET_ONE_PIC_FROM_STREAM.
			assertEquals(0, device.startGetOnePicFromRealStream());
			listener.awaitStatus(P2PDev.OM_GET_ONE_PIC_FROM_STREAM);
			// The snapshot is the frame decoded from the camera's picture; every camera in the
			// file is expected to give a width of 640.
			assertEquals(640, device.getSnapshot().getWidth());

			device.authAdminPassword(cameras.setting(did, "adminPassword"));
			// The first byte of the reply to type 48 is 0 when the admin password matches and 1
			// when it does not.
			assertEquals(0, listener.awaitReply(48)[0]);
			device.authAdminPassword("not the admin password");
			assertEquals(1, listener.awaitReply(48)[0]);
		}
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		for (String did : cameras.dids()) {
			assertEquals(P2PDev.CONN_INFO_CONNECT_WRONG_PWD, connect(did, "wrong password").awaitStatus(P2PDev.CONN_INFO_CONNECT_WRONG_DID, P2PDev.CONN_INFO_CONNECT_WRONG_PWD, P2PDev.CONN_INFO_CONNECTED));
		}
	}

	@Test
	public void unknownDidIsReported() throws Exception {
		assertEquals(P2PDev.CONN_INFO_CONNECT_WRONG_DID, connect("ZZZZ-999999-ZZZZZ", "123456").awaitStatus(P2PDev.CONN_INFO_CONNECT_WRONG_DID, P2PDev.CONN_INFO_CONNECT_WRONG_PWD, P2PDev.CONN_INFO_CONNECTED));
	}
}
