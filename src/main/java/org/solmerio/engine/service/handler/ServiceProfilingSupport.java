package org.solmerio.engine.service.handler;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.profiler.StorageProfiler;

/**
 * Support collecting information about service request times to identify causes
 * of slow services.
 */
public class ServiceProfilingSupport implements IServiceProfiler {

	/** Prefix for profiling headers. */
	private static final String HEADER_PREFIX = "x-solmerio-service-profiling-";

	/**
	 * Header for enabling profiling. Profiling is enabled only if the value is
	 * "true" (case-insensitive). The header is optional.
	 */
	private static final String ENABLEMENT_HEADER = HEADER_PREFIX + "enabled";

	/**
	 * Header for profiled start time in milliseconds since 1970. Set in the
	 * result if profiling is enabled.
	 */
	private static final String START_TIME_HEADER = HEADER_PREFIX
			+ "start-time";

	/**
	 * Header for overall time spent in milliseconds. Set in the result if
	 * profiling is enabled.
	 */
	private static final String OVERALL_TIME_HEADER = HEADER_PREFIX
			+ "overall-time";

	/**
	 * Header for time spent for storage calls in milliseconds. Set in the
	 * result if profiling is enabled.
	 */
	private static final String STORAGE_TIME_HEADER = HEADER_PREFIX
			+ "storage-time";

	/**
	 * Header for number of storage calls made. Set in the result if profiling
	 * is enabled.
	 */
	private static final String STORAGE_CALLS_HEADER = HEADER_PREFIX
			+ "storage-calls";

	/** Is profiling enabled in this request? */
	private final boolean enabled;

	/** Our storage profiler. */
	private final StorageProfiler storageProfiler;

	/** Time of creation of this instance. */
	private final long startTimeMillis = System.currentTimeMillis();

	/** Constructor. */
	public ServiceProfilingSupport(ContainerRequestContext requestContext) {
		String enablementValue = requestContext
				.getHeaderString(ENABLEMENT_HEADER);
		// Boolean.parseBoolean treats null and anything but case-insensitive "true" as false, so a
		// missing header disables profiling.
		enabled = Boolean.parseBoolean(enablementValue);
		if (enabled) {
			// The storage profiler exists only when enabled; every use of it must stay behind an
			// isEnabled check.
			storageProfiler = new StorageProfiler();
		} else {
			storageProfiler = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Decorate the given storage system provider if profiling is enabled.
	 * Otherwise, the given instance is returned.
	 */
	@Override
	public IStorageSystemProvider decorate(
			IStorageSystemProvider mainStorageSystemProvider) {
		if (isEnabled()) {
			return storageProfiler.decorate(mainStorageSystemProvider);
		}
		return mainStorageSystemProvider;
	}

	/**
	 * Record final results and append them as headers to the response. Is a
	 * no-op if profiling is disabled.
	 */
	@Override
	public void finishProfilingAndAppendResults(
			ContainerResponseContext responseContext) {
		if (!isEnabled()) {
			// nothing to do if profiling is not enabled
			return;
		}

		responseContext.getHeaders().putSingle(START_TIME_HEADER,
				Long.toString(startTimeMillis));

		// Measured from construction of this instance, not from request arrival, and based on
		// wall-clock time, so clock changes can distort it.
		long overallTime = System.currentTimeMillis() - startTimeMillis;
		responseContext.getHeaders().putSingle(OVERALL_TIME_HEADER,
				Long.toString(overallTime));

		responseContext.getHeaders().putSingle(STORAGE_TIME_HEADER,
				Long.toString(storageProfiler.getTimeMillis()));

		responseContext.getHeaders().putSingle(STORAGE_CALLS_HEADER,
				Long.toString(storageProfiler.getNumberOfCalls()));
	}
}
