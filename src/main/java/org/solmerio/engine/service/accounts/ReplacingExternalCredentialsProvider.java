package org.solmerio.engine.service.accounts;

import java.util.Objects;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Simple implementation of {@link IExternalCredentialsProvider} which replaces
 * one external credentials (i.e. the one that belongs to a certain credentials
 * name) with a given replacement.
 */
public class ReplacingExternalCredentialsProvider implements IExternalCredentialsProvider {

	/** The provider for providing all external credentials except for {@link #externalCredentialsReplacement}. */
	private final IExternalCredentialsProvider underlyingExternalCredentialsProvider;
	
	/** The credentials name for which {@link #externalCredentialsReplacement} is replacing the original value.*/
	private final String credentialsName;
	
	/** The replacing external credentials which is returned if the external credentials with name {@link #credentialsName} is requested.*/
	private final ExternalCredentials externalCredentialsReplacement;

	/**
	 * Constructor.
	 * 
	 * @param externalCredentialsReplacement
	 *            the replacement, which can be null.
	 */
	public ReplacingExternalCredentialsProvider(
			IExternalCredentialsProvider underlyingExternalCredentialsProvider,
			String credentialsName,
			ExternalCredentials externalCredentialsReplacement) {
		this.underlyingExternalCredentialsProvider = underlyingExternalCredentialsProvider;
		this.credentialsName = credentialsName;
		this.externalCredentialsReplacement = externalCredentialsReplacement;
		
		// The name must be non-null, and a non-null replacement must carry the same name, so
		// lookups by that name return consistent data.
		CCSMAssert.isNotNull(credentialsName);
		CCSMAssert.isTrue(this.externalCredentialsReplacement == null || credentialsName.equals(externalCredentialsReplacement.credentialsName), "Replacement must be null or the account names must be equal.");
	}

	/** {@inheritDoc} */
	@Override
	public ExternalCredentials getExternalCredentials(
			String credentialsName) throws StorageException {
		// For the replaced name, the replacement is returned even when null, which makes that
		// account appear absent. A null request never matches because credentialsName is non-null,
		// so it goes to the underlying provider.
		if (Objects.equals(this.credentialsName, credentialsName)) {
			return externalCredentialsReplacement;
		} else {
			return underlyingExternalCredentialsProvider
					.getExternalCredentials(credentialsName);
		}
	}

}
