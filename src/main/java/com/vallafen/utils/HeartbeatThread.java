/*
 * Thread that wakes once a second until setStopped(true) is called; as a daemon it never keeps the
 * process alive on its own.
 */
package com.vallafen.utils;

/**
 * Background thread of MainTabActivity; its loop ends once stopped.
 */
public class HeartbeatThread extends Thread {

	/**
	 * volatile, so the loop sees a write made from another thread.
	 */
	private volatile boolean stopped = false;

	public HeartbeatThread() {
		setDaemon(true);
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
		// Cuts the current sleep short so the loop checks the flag at once rather than up to a
		// second later.
		interrupt();
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				// setStopped wakes the thread; the loop test decides.
			}
		}
	}
}
