package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.store.StorageException;

/** Interface for unified access to all external credentials. */
public interface IExternalCredentialsProvider {

	/** Returns the account with the given name. */
	ExternalCredentials getExternalCredentials(String credentialsName)
			throws StorageException;
}
