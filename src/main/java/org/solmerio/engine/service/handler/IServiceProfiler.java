package org.solmerio.engine.service.handler;

import javax.ws.rs.container.ContainerResponseContext;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;

/**
 * Interface for profiling services. The results of the profiling are appended
 * to the HTTP response.
 */
public interface IServiceProfiler {

	/**
	 * Service profiling can either be enabled or disabled
	 */
	boolean isEnabled();

	/**
	 * Decorates the given storage system provider for profiling.
	 */
	IStorageSystemProvider decorate(IStorageSystemProvider provider);

	/**
	 * Finish the output and append to the response
	 */
	void finishProfilingAndAppendResults(ContainerResponseContext response);

}
