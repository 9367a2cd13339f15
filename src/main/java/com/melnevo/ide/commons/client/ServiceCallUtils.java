package com.melnevo.ide.commons.client;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Provides utility methods that are useful for sending multiple, dependent requests to Melnevo.
 */
public final class ServiceCallUtils {

	/**
	 * Waits until an expected condition is fulfilled and returns/unwraps its value. The <code>return</code> type of the
	 * <code>pollingOperation</code> indicates this: When the condition is not fulfilled yet,
	 * <code>Optional.empty()</code> is returned, the value, otherwise.
	 *
	 * @param pollingOperation The checking operation that is called repeatedly in given time intervals.
	 * @param pollingInterval  The interval in between two calls of the <code>pollingOperation</code>.
	 * @param unit             The unit that specifies how long the <code>pollingInterval</code> is.
	 * @param <T>              The return type of the <code>pollingOperation</code>.
	 * @return The return value of the <code>pollingOperation</code>, never an <code>Optional</code>, once the condition
	 * is fulfilled. This is <i>not</i> guaranteed to be returned instantly, once the polling operation would
	 * indicate so. We also make sure that there is at least half the time given by the polling interval before
	 * the first call to the polling operation.
	 */
	public static <T> T pollRepeatedly(IServiceCallOperation<Optional<T>> pollingOperation, long pollingInterval,
									   TimeUnit unit) throws InterruptedException, ServiceCallException {
		// Example: an interval of 2 seconds gives 2000 ms. The first call happens after 1000 ms
		// and every further call 2000 ms after the previous one returns.
		long intervalWaitMs = unit.toMillis(pollingInterval);
		long intialWaitMs = intervalWaitMs / 2;
		Optional<T> result = waitAndPoll(pollingOperation, intialWaitMs);
		// There is no limit on attempts or total time. The loop only ends when a value is present,
		// when an operation throws, or when the thread is interrupted during sleep.
		while (!result.isPresent()) {
			result = waitAndPoll(pollingOperation, intervalWaitMs);
		}
		// The operation must return a non-null Optional on every call, otherwise isPresent or get
		// fails.
		return result.get();
	}

	private static <T> Optional<T> waitAndPoll(IServiceCallOperation<Optional<T>> pollingOperation,
											   long pollingIntervalMillis) throws InterruptedException, ServiceCallException {
		// The sleep comes before every call, including the first one, so no call is ever made
		// without waiting.
		Thread.sleep(pollingIntervalMillis);
		return pollingOperation.perform();
	}

}
