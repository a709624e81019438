package com.lorsatec.sdk.p2p.device;

/**
 * Receives the IO control replies of a P2PDev. Register with P2PDev.regRecvIOCtrlListener; the
 * P2PDev itself is passed as obj, and data is the payload without the 16-byte head.
 */
public interface IRecvIOCtrlListener {

	void onRecvIOCtrlData(int ioCtrlType, Object obj, byte[] data);
}
