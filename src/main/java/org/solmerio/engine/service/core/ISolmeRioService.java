package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Interface for the servlet.
 * 
 */
public interface ISolmeRioService {

	/**
	 * Initializes the service.
	 */
	void init(ISolmeRioServiceInfo info) throws ServiceException,
			StorageException;

	/**
	 * Executes the given query.
	 */
	HttpResult process(HttpQuery query) throws ServiceException,
			StorageException;

}
