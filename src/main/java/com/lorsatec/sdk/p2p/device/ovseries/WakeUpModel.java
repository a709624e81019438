/*
 * Wakes a P2PDev and follows its connection events until one settles the outcome. run() starts a
 * private HandlerThread, registers this object as the device's AV listener and sends the first
 * wake-up. Events that reach updateAVInfo are handed to that thread, where any final state calls
 * cancel() and a connect failure resends the wake-up.
 */
package com.lorsatec.sdk.p2p.device.ovseries;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.P2PDev;

public class WakeUpModel implements IAVListener {

	private P2PDev cam = null;
	private String wakeupPattern = null;
	HandlerThread handlerThread = new HandlerThread("HandlerThread");
	private Handler handler;
	/**
	 * Counts CONN_INFO_CONNECT_FAIL events. The first and second failures each resend the pattern
	 * and the third cancels, so the pattern is sent three times in all.
	 */
	private int retryCount = 0;

	public WakeUpModel(P2PDev cam, String wakeupPattern) {
		this.cam = cam;
		this.wakeupPattern = wakeupPattern;

	}

	public void run() {
		if (cam == null || wakeupPattern == null)
			return;
		handlerThread.start();
		// Bound to handlerThread's looper, so every event and every resend of the wake-up runs on
		// that thread rather than the caller's.
		handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case P2PDev.CONN_INFO_NO_NETWORK:
					cancel();
					break;
				case P2PDev.CONN_INFO_CONNECT_WRONG_DID:
					cancel();
					break;
				case P2PDev.CONN_INFO_CONNECT_WRONG_PWD:
					cancel();
					break;
				case P2PDev.CONN_INFO_SESSION_CLOSED:
					cancel();
					break;
				case P2PDev.CONN_INFO_CONNECTED:
					cancel();
					break;
				case P2PDev.CONN_INFO_CONNECT_FAIL:
					// retry the wake-up up to three times before giving up
					retryCount++;
					if (retryCount >= 3) {
						cancel();
					} else {
						cam.wakeUp(wakeupPattern);
					}
					break;
				}
			}
		};
		// Registering before the first wake-up lets events raised by that call reach updateAVInfo.
		cam.regAVListener(this);
		cam.wakeUp(wakeupPattern);
	}

	public void cancel() {
		if (cam == null || wakeupPattern == null)
			return;
		cam.unregAVListener(this);
		handlerThread.quit();
		handlerThread.interrupt();
	}

	/**
	 * Relies on run() having created handler. The Object argument goes to obj, and the two ints go
	 * to arg1 and arg2.
	 */
	@Override
	public void updateAVInfo(int what, Object arg1, int arg2, int arg3) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg2;
		msg.arg2 = arg3;
		msg.obj = arg1;
		handler.sendMessage(msg);
	}

	@Override
	public void updateVFrame(Bitmap bmp, Object user) {

	}

	@Override
	public void updateAVInfo2(int what, Object arg1, int arg2, int arg3) {

	}

}
