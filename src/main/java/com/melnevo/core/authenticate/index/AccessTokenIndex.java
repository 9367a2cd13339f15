package com.melnevo.core.authenticate.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * An index to handle access to external servers via tokens. It provides functionality for obtaining new tokens or
 * reusing tokens that have not expired yet.
 */
@Index(name = AccessTokenIndex.NAME, options = EStorageOption.COMPRESSED)
public class AccessTokenIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "access-tokens";

	/** Constructor. */
	public AccessTokenIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the given stored access token and creates new ones if it does not exist yet or if it has expired. The
	 * given lifetime parameter specifies how many seconds a token needs to be still valid in order to be returned, i.e.
	 * a token that is about to expire would not be returned and instead a new token is generated.
	 * <p>
	 * The access token will be persisted for future reference. It should be removed (using {@link #removeToken(String)}
	 * when the access token is known to be obsolete on the client side, because of a connector configuration update for
	 * example.
	 */
	public <X extends Exception> String getToken(String tokenName, long minimumValiditySeconds,
			IFactory<AccessToken, X> tokenFactory) throws StorageException, X {
		// A missing key is treated like an expired token, so the null check below covers both an
		// empty store and a first call for this name.
		AccessToken storedToken = (AccessToken) StorageUtils.deserialize(store.getWithString(tokenName));
		// A token that expires within the requested margin is replaced early. For example, with 60
		// seconds and 30 seconds left, a new one is created.
		if (storedToken == null || !storedToken.stillValidIn(minimumValiditySeconds)) {
			// If the factory throws, nothing is written and the old entry stays in the store.
			storedToken = tokenFactory.create();
			// The new token overwrites any stale entry under the same name. Two concurrent callers
			// may both create tokens, and the last write wins.
			store.putWithString(tokenName, StorageUtils.serialize(storedToken));
		}

		return storedToken.getToken();
	}

	/**
	 * Removes a stored token from the store.
	 */
	public void removeToken(String tokenName) throws StorageException {
		store.removeWithString(tokenName);
	}

	/** Holds an access token for an external server and its expiry. */
	public static class AccessToken implements Serializable {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/** Holds the actual token. */
		private final String token;

		/** The time when the token expires in milliseconds since 1970. */
		private final long validTo;

		/**
		 * Constructor holds the actual token.
		 * 
		 * @param token
		 *            holds the actual token
		 * @param validTo
		 *            the time when the token expires in milliseconds since 1970.
		 */
		public AccessToken(String token, long validTo) {
			this.token = token;
			this.validTo = validTo;
		}

		/**
		 * Returns true if the access token is still valid in the given number of seconds, i.e. {@code validTo > now +
		 * seconds}.
		 */
		public boolean stillValidIn(long seconds) {
			// Converts the seconds to milliseconds before comparing. For example, 120 seconds adds
			// 120000 ms, and the check is strict, so a token expiring exactly then is invalid.
			// Very large inputs overflow the long.
			return System.currentTimeMillis() + 1000 * seconds < validTo;
		}

		/** Returns the token. */
		public String getToken() {
			return token;
		}

		/** Returns the expiry date of the token in milliseconds since 1970. */
		public long getValidTo() {
			return validTo;
		}
	}
}
