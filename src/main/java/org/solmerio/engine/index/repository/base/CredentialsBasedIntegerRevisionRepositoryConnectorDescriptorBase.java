package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * An abstract base class for descriptors with integer revisions and some variant of
 * credentials.
 */
public abstract class CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase
		extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/** Constructor */
	protected CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
			String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean validateRevision(String revision) {
		try {
			// Only non-negative values that fit in an int are accepted. Text that is not an
			// integer, or is too large for an int, is rejected by the catch below.
			return Integer.parseInt(revision) >= 0;
		} catch (NumberFormatException e) {
			// This means that the entered value is not an integer.
			// So it is definitively not a valid revision and we return false.
			return false;
		}
	}

}
