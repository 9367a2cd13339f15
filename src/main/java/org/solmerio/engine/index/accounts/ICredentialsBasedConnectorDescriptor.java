package org.solmerio.engine.index.accounts;

/**
 * Indicates that this connector descriptor uses exactly one account.
 */
public interface ICredentialsBasedConnectorDescriptor {

	/** Returns the account identifier. */
	String getAccountIdentifier();
}
