package org.solmerio.engine.index.run;

/** Base class for threads that respect the shutdown manager. */
public abstract class ShutdownManagerAwareThread extends Thread {

	@Override
	public void run() {
		// The flag is checked only between loop calls, so a long-blocking loop delays the thread's
		// end.
		while (!ShutdownManager.getInstance().isShutdownStarted()) {
			loop();
		}
	}

	/**
	 * The loop for the thread. Make sure to do at least one blocking operation, to
	 * avoid busy waiting.
	 */
	protected abstract void loop();

}
