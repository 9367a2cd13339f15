package com.melnevo.index.repository.git.common;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Base class for all git repository connector descriptors with App based authentication.
 */
public abstract class AppBasedGitRepositoryConnectorDescriptorBase
		extends GitRepositoryManagementConnectorDescriptorBase {

	/** {@inheritDoc} */
	protected AppBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
		// App-based authentication replaces the account selection, so the inherited "Account"
		// option is hidden; this runs after the superclass has exposed its options.
		hideOption("Account");
	}
}
