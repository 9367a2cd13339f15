package org.solmerio.engine.index.run;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Lock used to represent a region that should not be interrupted by a
 * shutdown (if initiated within this region, the shutdown will wait until the
 * region has been exited).
 */
public class ShutdownLock {

	/** Whether we are within the no-shutdown region. */
	private boolean inNoShutdownRegion = false;

	/**
	 * Constructor.
	 */
	/* package */ShutdownLock() {
		// package
	}

	/**
	 * Attempts to enter the no-shutdown region. Returns <code>false</code> if
	 * shutdown has already been started, in which case the region is not
	 * entered.
	 */
	public synchronized boolean enterNoShutdownRegion() {
		// The region is not reentrant: entering it twice without exiting in between fails the
		// assertion.
		CCSMAssert.isFalse(inNoShutdownRegion, "May not enter no-shutdown region twice.");
		// Once shutdown has started, no region can be entered any more, so the shutdown thread
		// only has to wait for regions that were already entered.
		if (ShutdownManager.getInstance().isShutdownStarted()) {
			return false;
		}
		inNoShutdownRegion = true;
		return true;
	}

	/** Exits the no-shutdown region. */
	public synchronized void exitNoShutdownRegion() {
		CCSMAssert.isTrue(inNoShutdownRegion,
				"May not exit no-shutdown region without entering it.");
		inNoShutdownRegion = false;
	}

	/** Returns whether this lock is currently in the {@link #inNoShutdownRegion}. */
	public synchronized boolean isInNoShutdownRegion() {
		return inNoShutdownRegion;
	}
}
