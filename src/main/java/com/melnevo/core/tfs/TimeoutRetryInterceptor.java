package com.melnevo.core.tfs;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.NoOpLogger;

/**
 * Interceptor implementing the Melnevo retry policy for API requests which timed out due to timeout exceptions.
 */
public class TimeoutRetryInterceptor implements Interceptor {

	private static final int EXPONENTIAL_BACKOFF_FACTOR = 2;
	/**
	 * Caps a single wait so that the doubling delay cannot grow without bound.
	 */
	private static final Duration MAX_SLEEP_TIME = Duration.ofHours(6);

	/** Object representing the relevant configuration parameters for the TFS retry policy */
	public static class TimeoutRetryPolicy {

		/** A {@link TimeoutRetryPolicy} with no retries configured, so timeouts will be passed through */
		public static final TimeoutRetryPolicy NO_RETRY_POLICY = new TimeoutRetryPolicy(0, Duration.ZERO,
				new NoOpLogger());

		/** The number of retries after the first timeout, so the total number of attempts will be 1 + numberOfRetries */
		public final int numberOfRetries;

		/** The delay to sleep after the first timeout before retrying the request */
		public final Duration initialDelay;

		/** The logger to log timeouts and retrys to */
		public final ILogger logger;

		public TimeoutRetryPolicy(int numberOfRetries, Duration initialDelay, ILogger logger) {
			this.numberOfRetries = numberOfRetries;
			this.initialDelay = initialDelay;
			this.logger = logger;
		}
	}

	@FunctionalInterface
	public interface ISleeper {
		void sleep(Duration duration);
	}

	private final TimeoutRetryPolicy retryPolicy;
	/**
	 * Tests replace this so the backoff can be checked without real waiting.
	 */
	private ISleeper sleeper;

	public TimeoutRetryInterceptor(TimeoutRetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
		this.sleeper = this::defaultSleep;
	}

	/** This constructor allows injecting a custom {@link ISleeper} to test sleeping behavior. */
	/* package */ TimeoutRetryInterceptor(TimeoutRetryPolicy retryPolicy, ISleeper sleeper) {
		this.retryPolicy = retryPolicy;
		this.sleeper = sleeper;
	}

	/*
	 * @see okhttp3.Interceptor#intercept(okhttp3.Interceptor.Chain)
	 */
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		try {
			return chain.proceed(request);
		} catch (SocketTimeoutException e) {
			// With no retries configured, the original timeout reaches the caller unchanged.
			if (retryPolicy.numberOfRetries == 0) {
				throw e;
			}

			retryPolicy.logger.warn(
					"TFS API request " + request + " timed out. Will retry " + retryPolicy.numberOfRetries + " times",
					e);
			// Only SocketTimeoutException triggers retries. Other IOExceptions pass straight
			// through.
			return retryRequestWithExponentialBackoff(chain, request);
		}
	}

	private Response retryRequestWithExponentialBackoff(Chain chain, Request request) throws IOException {
		SocketTimeoutException lastCaughtException = null;
		for (int i = 0; i < retryPolicy.numberOfRetries; i++) {
			// The delay doubles on each retry: initialDelay × 2^i. With 10 s that gives 10 s, 20
			// s, 40 s. Once 2^i passes what a long can hold, (long) saturates and multipliedBy can
			// throw ArithmeticException.
			Duration waitDuration = retryPolicy.initialDelay.multipliedBy((long) Math.pow(EXPONENTIAL_BACKOFF_FACTOR,
					i));
			if (waitDuration.compareTo(MAX_SLEEP_TIME) > 0) {
				retryPolicy.logger.warn(
						"Refusing to sleep for " + DateUtils.formatDurationHumanReadable(waitDuration) +
								" which is longer than the maximum sleep time of " +
								DateUtils.formatDurationHumanReadable(MAX_SLEEP_TIME));
				// Delays above six hours are clamped to six hours, not skipped.
				waitDuration = MAX_SLEEP_TIME;
			}
			retryPolicy.logger.warn("Waiting for " + DateUtils.formatDurationHumanReadable(waitDuration)
					+ " before retrying request");
			sleeper.sleep(waitDuration);

			try {
				// Each retry resends the same Request through the rest of the chain.
				return chain.proceed(request);
			} catch (SocketTimeoutException e) {
				lastCaughtException = e;

				retryPolicy.logger.warn("TFS API request " + request + " timed out again during retry #" + (i + 1), e);
			}
		}
		// After the last retry the timeout is wrapped in a plain IOException, with the final
		// timeout as its cause.
		throw new IOException(
				"Failed to complete request " + request + " even after " + retryPolicy.numberOfRetries + " retries",
				lastCaughtException);
	}

	private void defaultSleep(Duration duration) {
		try {
			Thread.sleep(duration.toMillis());
		} catch (InterruptedException e) {
			// The interrupt is logged and then swallowed. The retry runs at once, and the thread's
			// interrupt flag is not restored.
			retryPolicy.logger.error("Retry thread was unexpectedly interrupted. Retrying early", e);
		}
	}
}
