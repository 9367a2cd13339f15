/*
 * Adds loading of the GitHub application description from the global ServerOptionIndex to the
 * shared webhook helpers of GitManagementPlatformWebhookServiceBase.
 */
package com.melnevo.service.webhook;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/**  Common methods for {@link GitHubApplicationWebHookService}. */
public abstract class GitHubServiceBase extends GitManagementPlatformWebhookServiceBase {

	/**
	 * Opens the configured {@link GitHubApplicationDescription}, used to configure the Melnevo GitHub application.
	 */
	protected GitHubApplicationDescription openApplicationDescription()
			throws StorageException, ServiceException {
		ServerOptionIndex options = openGlobalIndex(ServerOptionIndex.class, null);
		// GitHubUtils is given InternalServiceException::new as the constructor it uses to build
		// its error.
		return GitHubUtils.loadConfiguredApplication(options, InternalServiceException::new);
	}
}
