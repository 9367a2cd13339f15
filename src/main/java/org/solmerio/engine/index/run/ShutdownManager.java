package org.solmerio.engine.index.run;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * Centrally manages the shutdown. Code that must not run together with a
 * shutdown obtains a shutdown lock, and a shutdown that is issued later waits
 * (for a limited time) for such code to complete.
 */
public class ShutdownManager {

	/** Factory method */
	public static synchronized ShutdownManager getInstance() {
		if (instance == null) {
			instance = new ShutdownManager();
		}
		return instance;
	}

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maximal time to wait for shutdown locks. If a task takes longer we do not
	 * wait for it.
	 */
	private static final int MAX_SHUTDOWN_DELAY_MILLIS = 5000;

	/** Time to wait during test for shutdown. */
	private static final int SHUTDOWN_WAIT_DELAY_MILLIS = 100;

	/** The instance. */
	private static ShutdownManager instance;

	/** Shutdown flag. */
	private boolean shutdownStarted = false;

	/** Hooks to run during shutdown procedure. */
	private final List<Runnable> shutdownHooks = new ArrayList<>();

	/**
	 * All references to shutdown locks. The reference is weak so that a lock can
	 * still be garbage collected.
	 */
	private final List<WeakReference<ShutdownLock>> shutdownLocks = new ArrayList<>();

	/** Constructor. */
	private ShutdownManager() {
		// The JVM also calls prepareShutdown on exit. The shutdownStarted flag lets only the first
		// of this hook or shutdown(int) do the work.
		Runtime.getRuntime().addShutdownHook(new Thread(this::prepareShutdown));
	}

	/** Initiates a orderly application shutdown */
	public void shutdown() {
		shutdown(0);
	}

	/** Shutdown with the given exit code */
	public void shutdown(int exitCode) {
		new Thread(() -> {
			if (prepareShutdown()) {
				// we always force shutdown to ensure that all threads are
				// terminated
				System.exit(exitCode);
			}
		}).start();
	}

	/**
	 * Waits for all shutdown locks to be free and runs the shutdown hooks. Only
	 * executed once to avoid multiple invocations due to a shutdown hook and a
	 * call of {@link #shutdown()}.
	 */
	private boolean prepareShutdown() {
		// Check and set in one synchronized block, so exactly one caller passes.
		synchronized (this) {
			if (shutdownStarted) {
				return false;
			}
			shutdownStarted = true;
		}

		LOGGER.info("Shutdown of application requested!");
		waitForShutdownLocks();
		runShutdownHooks();

		return true;
	}

	/** Wait for all shutdown locks. */
	private void waitForShutdownLocks() {
		// The deadline counts from the start of waiting, so all locks together get at most 5000
		// ms. Locks still held after that are ignored.
		long maxTime = System.currentTimeMillis() + MAX_SHUTDOWN_DELAY_MILLIS;
		List<ShutdownLock> remainingLocks = new ArrayList<>();
		// The list is copied under the monitor and the locks are asked outside it, as entering a
		// lock's region asks this manager while holding that lock's monitor.
		List<WeakReference<ShutdownLock>> lockReferences;
		synchronized (this) {
			lockReferences = new ArrayList<>(shutdownLocks);
		}
		for (WeakReference<ShutdownLock> lockReference : lockReferences) {
			ShutdownLock lock = lockReference.get();
			// Collected locks and locks not in their region are skipped. Only this snapshot is
			// waited for, not locks that enter a region later.
			if (lock != null && lock.isInNoShutdownRegion()) {
				remainingLocks.add(lock);
			}
		}

		while (!remainingLocks.isEmpty() && System.currentTimeMillis() < maxTime) {
			ThreadUtils.sleep(SHUTDOWN_WAIT_DELAY_MILLIS);
			// Polls every 100 ms and keeps only the locks still inside a no-shutdown region.
			remainingLocks = PredicateUtils.obtainContained(remainingLocks, ShutdownLock::isInNoShutdownRegion);
		}
	}

	/** Action to execute upon shutdown. */
	private void runShutdownHooks() {
		// the order of calls is the reverse of registration
		Collections.reverse(shutdownHooks);
		for (Runnable shutdownHook : shutdownHooks) {
			try {
				shutdownHook.run();
			} catch (Throwable t) {
				LOGGER.error("Error in shutdown hook: " + t.getMessage(), t);
			}
		}
	}

	/**
	 * Returns a lock for a piece of code that can run concurrently with other
	 * such pieces of code but should not run together with a shutdown procedure.
	 */
	synchronized ShutdownLock obtainShutdownLock() {
		ShutdownLock lock = new ShutdownLock();
		shutdownLocks.add(new WeakReference<>(lock));
		return lock;
	}

	/** Is the shutdown flag set */
	synchronized boolean isShutdownStarted() {
		return shutdownStarted;
	}

	/** Adds a shutdown hook */
	public void addShutdownHook(Runnable runnable) {
		shutdownHooks.add(runnable);
	}
}
