package com.lorsatec.sdk.p2p.device;

import java.util.LinkedList;

/**
 * A first-in first-out queue of received stream packets, shared by the receiving thread that
 * adds and the decoding or writing thread that takes. Every method locks the queue itself, the
 * same lock P2PDev takes with synchronized (fifo).
 */
public class FIFO {

	private static class Node {
		int type;
		byte[] data;

		Node(int type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	private LinkedList<Node> mList = new LinkedList<Node>();
	// bytes added since the queue was created or last emptied by removeAll
	private long mTotalReceiveByte = 0;

	/**
	 * Queues a copy of the first size bytes of data, so the caller can reuse its buffer.
	 * @param type the stream IO type of the packet
	 */
	public synchronized void addLast(int type, byte[] data, int size) {
		byte[] copy = new byte[size];
		System.arraycopy(data, 0, copy, 0, size);
		mList.addLast(new Node(type, copy));
		mTotalReceiveByte += size;
	}

	/**
	 * @return the oldest packet's bytes, removed from the queue; null when the queue is empty
	 */
	public synchronized byte[] removeHead() {
		if (mList.isEmpty()) {
			return null;
		}
		return mList.removeFirst().data;
	}

	/**
	 * Drops the count oldest packets (all of them if fewer are queued).
	 */
	public synchronized void removeRemainCount(int count) {
		for (int i = 0; i < count && !mList.isEmpty(); i++) {
			mList.removeFirst();
		}
	}

	/**
	 * Empties the queue and restarts the received byte count.
	 */
	public synchronized void removeAll() {
		mList.clear();
		mTotalReceiveByte = 0;
	}

	public synchronized int getNum() {
		return mList.size();
	}

	public synchronized boolean isEmpty() {
		return mList.isEmpty();
	}

	/**
	 * @return the bytes added since the queue was created or last emptied by removeAll
	 */
	public synchronized long getTotalReceiveByte() {
		return mTotalReceiveByte;
	}
}
