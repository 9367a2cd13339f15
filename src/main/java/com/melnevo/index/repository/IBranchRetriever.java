package com.melnevo.index.repository;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Retrieves the branches of a repository.
 */
public interface IBranchRetriever {

	/**
	 * Fetches the current list of branches for the given {@link ConnectorConfiguration}.
	 *
	 * @return a collection of branch names.
	 */
	Collection<String> fetchBranches(ExternalCredentials credentials, ConnectorConfiguration configuration)
			throws ServiceException;

}
