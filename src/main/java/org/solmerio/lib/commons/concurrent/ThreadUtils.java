package org.solmerio.lib.commons.concurrent;

/** Utility methods for threads. */
public final class ThreadUtils {

	/** Utility class. */
	private ThreadUtils() {
	}

	/**
	 * Sleeps for the given number of milliseconds. If the thread is interrupted, the sleep ends
	 * early and the method returns normally; this is how sleeping threads are woken up.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// woken up early, which is intended
		}
	}
}
