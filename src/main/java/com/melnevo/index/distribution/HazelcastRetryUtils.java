package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstanceNotActiveException;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs Hazelcast operations with retries: an operation that fails because the cluster is
 * temporarily unreachable (e.g. while members join or leave) is repeated a few times with a pause
 * in between before the failure is passed on.
 */
public final class HazelcastRetryUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** How often an operation is tried in total. */
	private static final int MAX_ATTEMPTS = 5;

	/** Pause between two attempts in milliseconds. */
	private static final long RETRY_PAUSE_MILLIS = 1000;

	private HazelcastRetryUtils() {
		// utility class
	}

	/** Runs the given operation, retrying it if Hazelcast fails. */
	public static void runHazelCastOperationWithRetry(Runnable operation) {
		runHazelCastOperationWithRetry(() -> {
			operation.run();
			return null;
		});
	}

	/** Runs the given operation and returns its result, retrying it if Hazelcast fails. */
	public static <T> T runHazelCastOperationWithRetry(Supplier<T> operation) {
		for (int attempt = 1;; attempt++) {
			try {
				return operation.get();
			} catch (HazelcastInstanceNotActiveException e) {
				// the local instance is shut down; retrying cannot help
				throw e;
			} catch (HazelcastException e) {
				if (attempt >= MAX_ATTEMPTS) {
					throw e;
				}
				LOGGER.warn("Hazelcast operation failed (attempt " + attempt + " of " + MAX_ATTEMPTS + "): "
						+ e.getMessage() + ". Retrying.");
				pause();
			}
		}
	}

	/** Waits before the next attempt. */
	private static void pause() {
		try {
			Thread.sleep(RETRY_PAUSE_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new HazelcastException("Interrupted while waiting to retry a Hazelcast operation", e);
		}
	}
}
