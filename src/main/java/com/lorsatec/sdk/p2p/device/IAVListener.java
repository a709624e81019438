package com.lorsatec.sdk.p2p.device;

import android.graphics.Bitmap;

/**
 * Receives the status, stream information and decoded frames of a P2PDev. Register with
 * P2PDev.regAVListener; the P2PDev itself is passed as obj.
 */
public interface IAVListener {

	/**
	 * A status or stream information code (for example 5006 session closed, 5111 online number
	 * and connection mode, 5112 frame size) with its two values.
	 */
	void updateAVInfo(int infoType, Object obj, int value1, int value2);

	/**
	 * Information about one channel (for example 5114 with the remote recording state).
	 */
	void updateAVInfo2(int infoType, Object obj, int value1, int value2);

	/**
	 * A decoded frame; null when the frame went to the hardware decoder's surface.
	 */
	void updateVFrame(Bitmap bitmap, Object obj);
}
