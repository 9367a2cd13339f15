package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Abstract base connector for repositories that provide credentials for an external account in the configuration.
 */
public abstract class AccountBasedRepositoryConnectorBase extends RepositoryConnectorBase {

	/**
	 * ID of the external credentials which are retrieved from the external credentials index.
	 */
	protected String accountIdentifier;

	/**
	 * External Credentials index. Used to retrieve external credentials by their id.
	 */
	@ASolmeRioFieldParameter(parameter = "external-credentials", attribute = "r-global", description = "The external credentials index", optional = false)
	public ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * The account identifier to use. Provide the identifier of the credentials you wish to use.
	 */
	@ASolmeRioParameter(name = "auth", maxOccurrences = 1, description = "The authentification information.")
	public void setAuthenticationInformation(
			@ASolmeRioAttribute(name = "account-credentials", description = "The credentials used for this connection") String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/**
	 * Retrieves the external credentials.
	 */
	public ExternalCredentials getExternalCredentials() throws RepositoryException {
		ExternalCredentials externalCredentials = getExternalCredentials(accountIdentifier, externalCredentialsIndex);
		// A null result from the index fails here as an assertion rather than as a
		// RepositoryException.
		CCSMAssert.isNotNull(externalCredentials, () -> "Account doesn't exist: " + accountIdentifier);
		return externalCredentials;
	}

	/** Retrieves the external credentials. */
	public static ExternalCredentials getExternalCredentials(String accountIdentifier,
			ExternalCredentialsIndex externalCredentialsIndex) throws RepositoryException {
		try {
			return externalCredentialsIndex.getExternalCredentials(accountIdentifier);
		} catch (StorageException e) {
			// Only storage failures are turned into this exception. A missing account shows up as
			// null in the return value instead.
			throw new RepositoryException(
					"No account credentials found with id '" + accountIdentifier + "'. Were they deleted?", e);
		}
	}
}
