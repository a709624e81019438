/*
 * Finds devices on the local network by UDP broadcast on a worker thread. The result is handed
 * once to an OnSearchListener. startSearch() starts one SearchLanThread unless a search is already
 * running. That thread calls searchLAN(), which sends a 32-byte query from port 7200 one or more
 * times. It collects each distinct device id from replies headed "WAI1" until receives time out.
 * stopSearch() only marks the thread as cancelled, so the socket work still runs to its end, but
 * the listener is not called.
 */
package com.lorsatec.sdk.p2p.device;

import android.util.Log;

import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

public class LanSearchManager {
	private static final String TAG = LanSearchManager.class.getSimpleName();
	private static final String GROUP_IP = "255.255.255.255";
	private static final int UDP_SERVER_PORT = 7200;
	private static final int MAX_RECEIVE_DATA_LENGTH = 124;
	private static final int DEFAULT_TIMEOUT = 850;
	private static final int DEFAULT_REPEAT = 1;

	public interface OnSearchListener
	{
		void onSearch(LinkedList<SearchLAN_Result> lst);
	}

	private OnSearchListener searchListener;
	/**
	 * Read by the search thread when it starts, and used as the socket receive timeout and the
	 * number of broadcast rounds.
	 */
	private int soTimeout = DEFAULT_TIMEOUT;
	private int repeat = DEFAULT_REPEAT;

	private Object synchronizedLock = new Object();
	private SearchLanThread searchLanThread;
	private boolean isStart = false;

	public void setOnSearchListener(OnSearchListener listener) {
		this.searchListener = listener;
	}

	public void startSearch()
	{
		synchronized (synchronizedLock) {
			if (isStart)
				return;
			else
				isStart = true;
		}
		searchLanThread = new SearchLanThread();
		searchLanThread.start();
	}

	public void startSearch(int soTimeout) {
		// The field is changed before the isStart check, so it also sets the value for later
		// searches when this call is ignored because a search is running.
		this.soTimeout = soTimeout;
		startSearch();
	}

	public void startSearch(int soTimeout, int repeat) {
		this.repeat = repeat;
		startSearch(soTimeout);
	}

	public void stopSearch()
	{
		synchronized (synchronizedLock) {
			if (!isStart)
				return;
			else
				isStart = false;
			// This does not interrupt the socket loop. A new search may start at once, but because
			// searchLAN is static synchronized it waits until the old socket is closed.
			searchLanThread.stopThread();
		}
	}

	private class SearchLanThread extends Thread {

		volatile boolean isCancel = false;

		@Override
		public void run() {
			super.run();
			// The listener is called on this worker thread, not the caller's.
			LinkedList<SearchLAN_Result> lst = searchLAN(soTimeout, repeat);
			if (!isCancel) {
				searchListener.onSearch(lst);
				synchronized (synchronizedLock) {
					// Checked again under the lock. If stopSearch ran while the listener was being
					// called, isStart is already false and may belong to a newer search, so it is
					// left alone.
					if (!isCancel)
						isStart = false;
				}
			}
		}

		public void stopThread() {
			isCancel = true;
		}
	}


	private static synchronized LinkedList<SearchLAN_Result> searchLAN(int timeout, int repeat)
	{
		LinkedList<SearchLAN_Result> lst = new LinkedList<>();
		DatagramSocket udpSocket = null;
		String head;
		String did;
		String model;
		String localIpAddr;
		String macAddr;
		try {
			int serverPort = UDP_SERVER_PORT;
			// Created unbound so that address reuse can be set before binding to port 7200.
			udpSocket = new DatagramSocket(null);
			udpSocket.setSoTimeout(timeout);
			udpSocket.setReuseAddress(true);
			udpSocket.bind(new InetSocketAddress(serverPort));
			while (repeat-- > 0) {
				try {
					byte[] sendData = getQuery(false);
					// The system properties lansearch.address and lansearch.port, when set,
					// replace the broadcast address and port.
					InetAddress sendAddr = InetAddress.getByName(System.getProperty("lansearch.address", GROUP_IP));
					DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, sendAddr, Integer.getInteger("lansearch.port", serverPort));
					udpSocket.setBroadcast(true);
					udpSocket.send(sendPacket);
					// Collect replies until the socket timeout expires
					while (true) {
						try {
							System.out.println("Receiving message...");
							byte[] receiveData = new byte[MAX_RECEIVE_DATA_LENGTH];
							DatagramPacket receivePacket = new DatagramPacket(receiveData,
									MAX_RECEIVE_DATA_LENGTH);
							receivePacket.setLength(MAX_RECEIVE_DATA_LENGTH);
							udpSocket.receive(receivePacket);
							String temp = receivePacket.getAddress().toString();
							localIpAddr = temp.substring(1, temp.length());
							macAddr =  getMacAddress(receivePacket.getAddress());
							// Reply layout read here: a 4-byte header at offset 0, a 17-byte
							// device id at 16 and a 16-byte model at 48. All of these fit within
							// the 124-byte buffer, which cuts off longer datagrams.
							head = Packet.byteArrayToString(receivePacket.getData(), 0, 4);
							did = Packet.byteArrayToString(receivePacket.getData(), 16, 17);
							model = Packet.byteArrayToString(receivePacket.getData(), 48, 16);
							Log.v("hsc", "receiveData = " + new String(receivePacket.getData(), "UTF-8"));
							if (head.equals("WAI1")) {
								// Replies are skipped unless the id passes P2PDev's pattern check
								// and has not already been collected in this search, so a device
								// answering several rounds is listed once.
								if (P2PDev.checkDidPattern(did) && !checkDidInContainer(lst, did)) {
									Log.i(TAG, "head=" + head + " did=" + did + " model=" + model + " ip=" + localIpAddr + " mac=" + macAddr);
									SearchLAN_Result result = new SearchLAN_Result(did.getBytes(), localIpAddr);
									lst.add(result);
								}
							}
						} catch (SocketTimeoutException e) {
							System.out.println("Timeout reached!!! " + e);
							break;
						}
					}
				} catch (SocketException e) {
					Log.w(TAG, "SocketException: Broadcast fail! " + e.getMessage());
				} catch (IOException e) {
					Log.w(TAG, "IOException: Receive packet fail! " + e.getMessage());
				}
			}
		} catch (SocketException e) {
			Log.w(TAG, "Open socket UDP " + UDP_SERVER_PORT + " fail! " + e.getMessage());
		}
		// The socket is closed on every path, including when bind fails, so the next search can
		// bind the port.
		if (udpSocket != null)
			udpSocket.close();
		return lst;
	}

	public static String getMacAddress(InetAddress address)
	{
		NetworkInterface netInterface = null;
		byte[] mac = null;
		String str = "";
		try {
			// getByInetAddress only finds an interface on this device that owns the address. For a
			// reply from another host the result is usually the empty string.
			netInterface = NetworkInterface.getByInetAddress(address);
			if (netInterface != null) {
				mac = netInterface.getHardwareAddress();
				if (mac != null) {
					for (int i = 0 ; i < mac.length ; i++) {
						// Bytes are written as upper-case hex pairs joined by dashes. For example,
						// 0A, 1B and FF give "0A-1B-FF", and a negative byte such as -1 prints as
						// FF.
						str = str.concat(String.format("%02X%s", mac[i], ((i<mac.length-1)?"-":"")));
					}
				} else {
					System.out.println("Address doesn't exist or is not accessible.");
				}
			} else {
				System.out.println("Network Interface for the specified address is not found.");
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return str;
	}

	private static boolean checkDidInContainer(LinkedList<SearchLAN_Result> lst, String did)
	{
		boolean isExist = false;
		for (SearchLAN_Result result : lst) {
			if (did.equals(result.getDevId())) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	private static byte[] getQuery(boolean forBonjour) {
		byte[] head = (forBonjour) ? "WAI8".getBytes() : "WAI0".getBytes();
		// The query is all zero except a 4-byte header and the length 32, written big-endian at
		// offset 4. The checksum is computed while offset 24 is still zero and then written there,
		// so it does not cover itself.
		byte[] query = new byte[32];
		byte[] len = Packet.shortToByteArray_Big((short) 32);
		System.arraycopy(head, 0, query, 0, head.length);
		System.arraycopy(len, 0, query, 4, len.length);
		byte[] checksum = calcCheckSum(query);
		System.arraycopy(checksum, 0, query, 24, checksum.length);
		return query;
	}

	// Inverted XOR of all big-endian 32-bit words
	private static byte[] calcCheckSum(byte[] data) {
		// data.length must be a multiple of 4, or the last arraycopy reads past its end. The
		// 32-byte query gives eight words.
		byte[] temp = new byte[4];
		int sum = 0;
		for (int i = 0; i < data.length; i += 4) {
			System.arraycopy(data, i, temp, 0, 4);
			sum = sum ^ Packet.byteArrayToInt_Big(temp);
		}
		sum = ~sum;
		return Packet.intToByteArray_Big(sum);
	}
}
