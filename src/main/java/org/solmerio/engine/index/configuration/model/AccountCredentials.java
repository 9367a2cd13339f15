package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wraps a reference to an external account.
 * <p>
 * Note: we need a separate class here, as a simple String would be taken as
 * plaintext otherwise!
 */
public class AccountCredentials {

	/** The prefix used to indicate auto-generated accounts. */
	public static final String GENERATE_ACCOUNT_PREFIX = "##generate-account##";

	/** The identifier. */
	private final String accountIdentifier;

	/** Constructor. */
	public AccountCredentials(String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Returns the account identifier. */
	public String getAccountIdentifier() {
		return accountIdentifier;
	}

	/** Creates a string to automatically generate an account with the given URL. */
	public static String createAutoGenerateIdentifierWithUrl(String url) {
		return GENERATE_ACCOUNT_PREFIX + url;
	}

	/**
	 * Create an options object from an auto-generation identifier, i.e. an identifier
	 * that should cause the automatic creation of a dedicated external account
	 * configuration.
	 * 
	 * @return a newly created {@link ExternalCredentials} object stored in the
	 *         given index, or null if <code>identifier</code> does not start with
	 *         {@link #GENERATE_ACCOUNT_PREFIX}.
	 */
	public static ExternalCredentials createOptionsFromAutoGenerateIdentifier(String identifier,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		// Checks against the literal string rather than the constant, so the two must stay
		// identical or auto-generation is never recognised. A non-matching identifier returns null
		// and leaves the index untouched.
		if (!identifier.startsWith("##generate-account##")) {
			return null;
		}

		String url = StringUtils.stripPrefix(identifier, GENERATE_ACCOUNT_PREFIX);
		// The name is picked before the write, so two concurrent calls for the same URL could
		// choose the same free name.
		ExternalCredentials externalCredentials = new ExternalCredentials(
				createUniqueIdentifierFromUrl(url, externalCredentialsIndex), url);

		// Persists the new credentials right away; the returned object is already in the index.
		externalCredentialsIndex.setExternalCredentials(externalCredentials);

		return externalCredentials;
	}

	/**
	 * Create an external accounts identifier from an URL, taking care to choose one
	 * that is unique in the external credentials index.
	 */
	private static String createUniqueIdentifierFromUrl(String url,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		// Uses the text after the last slash as the base name, e.g. a URL ending in "/repo" gives
		// "repo". A URL ending in a slash can yield an empty base.
		String baseName = StringUtils.getLastPart(url, '/');
		String name = baseName;
		int counter = 1;

		ExternalCredentials externalCredentials = null;
		// Appends 1, 2, ... to the base name until the index has no entry under that name. An
		// empty name is never accepted, so an empty base becomes "1", and "repo" taken becomes
		// "repo1".
		while ((externalCredentials = externalCredentialsIndex.getExternalCredentials(name)) != null
				|| StringUtils.isEmpty(name)) {
			name = baseName + (counter++);
		}
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// A null identifier is accepted by the constructor but makes hashCode and equals throw a
		// NullPointerException.
		return accountIdentifier.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof AccountCredentials
				&& ((AccountCredentials) obj).accountIdentifier.equals(accountIdentifier);
	}
}
