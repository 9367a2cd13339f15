package org.solmerio.engine.service.handler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.profiler.StorageProfiler;
import org.solmerio.engine.service.core.HttpResult;

/**
 * Class that provides support for service profiling, e.g. profiling storage
 * system access.
 */
class ServiceProfilingSupport {

	/** The prefix for a header parameter for request profiling. */
	private static final String HEADER_PREFIX = "x-solmerio-service-profiling-";

	/** If set to true as header, storage-level profiling is enabled. */
	private static final String ENABLEMENT_HEADER = HEADER_PREFIX + "enabled";

	/**
	 * Header holding the start timestamp of the overall profiling, in epoch
	 * milliseconds.
	 */
	private static final String START_TIME_HEADER = HEADER_PREFIX
			+ "start-time";

	/** Header holding the overall runtime time spent, in milliseconds. */
	private static final String OVERALL_TIME_HEADER = HEADER_PREFIX
			+ "overall-time";

	/** Header holding the time spent in the storage layer, in milliseconds. */
	private static final String STORAGE_TIME_HEADER = HEADER_PREFIX
			+ "storage-time";

	/** Header holding the number of storage system calls. */
	private static final String STORAGE_CALLS_HEADER = HEADER_PREFIX
			+ "storage-calls";

	/** Is service profiling enabled? */
	private final boolean enabled;

	/** The storage profiler, which is set to null if profiling is disabled. */
	private final StorageProfiler storageProfiler;

	/** The overall time the profiling started. */
	private final long startTimeMillis;

	/**
	 * Create service profiling support from the given HTTP request, i.e.
	 * initialize profiling if the necessary header is set.
	 */
	public ServiceProfilingSupport(HttpServletRequest request) {
		// The clock starts when this object is built, before the service is created, so the
		// overall time includes service init.
		startTimeMillis = System.currentTimeMillis();
		String enablementValue = request.getHeader(ENABLEMENT_HEADER);
		// parseBoolean returns false for a missing header, so profiling stays off unless the
		// header is exactly "true" (case ignored).
		enabled = Boolean.parseBoolean(enablementValue);
		if (enabled) {
			storageProfiler = new StorageProfiler();
		} else {
			// Stays null when disabled; every method that uses it checks isEnabled() first.
			storageProfiler = null;
		}

	}

	/** Return whether profiling is enabled. */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * If profiling is enabled, this methods creates and returns an
	 * {@link IStorageSystemProvider} which tracks all calls to the storage
	 * system. Otherwise the given mainStorageSystemProvider is returned.
	 */
	public IStorageSystemProvider decorate(
			IStorageSystemProvider mainStorageSystemProvider) {
		if (isEnabled()) {
			// Only storage calls made through this returned provider are counted, so the service
			// must be given this provider, not the raw one.
			return storageProfiler.decorate(mainStorageSystemProvider);
		} else {
			return mainStorageSystemProvider;
		}
	}

	/**
	 * Finishes the profiling and returns a {@link HttpResult} that has the
	 * appropriate headers appended.
	 */
	public HttpResult finishProfilingAndAppendResults(HttpResult result) {
		if (!isEnabled()) {
			return result;
		}

		// Working on a copy leaves the service's own result unchanged; a new result carrying the
		// extra headers is built and returned.
		Map<String, String> customHeaders = result.getCustomHeadersAsCopy();
		customHeaders.put(START_TIME_HEADER, Long.toString(startTimeMillis));
		// Measured at the moment this method is called, so commit time is not included.
		customHeaders.put(OVERALL_TIME_HEADER, Long.toString(System
				.currentTimeMillis()
				- startTimeMillis));
		customHeaders.put(STORAGE_TIME_HEADER,
				Long.toString(storageProfiler.getTimeMillis()));
		customHeaders.put(STORAGE_CALLS_HEADER,
				Long.toString(storageProfiler.getNumberOfCalls()));

		return new HttpResult(result.getStatusCode(), result.getMimeType(),
				result.isBinary(), result.getPayload(), customHeaders);
	}
}
