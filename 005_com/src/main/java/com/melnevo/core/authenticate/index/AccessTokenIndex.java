package com.melnevo.core.authenticate.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/** Holds all access tokens in a compressed index */
@Index(name = AccessTokenIndex.NAME, options = EStorageOption.COMPRESSED)
public class AccessTokenIndex extends IndexBase implements IGlobalIndex {

	/** The Index name */
	public static final String NAME = "access-tokens";

	/** Constructor. */
	public AccessTokenIndex(IStore store) {
		super(store);
	}

	/**
	 * Gets the token with a given name. If the token has less remaining validity time than the given minimum
	 * validity or no token is present, the given token factory is used to create a new token.
	 */
	public <X extends Exception> String getToken(String tokenName, long minimumValiditySeconds,
			IFactory<AccessToken, X> tokenFactory) throws StorageException, X {
		// A missing entry deserializes to null here, which the check below treats the same as an
		// expiring token.
		AccessToken accessToken = (AccessToken) StorageUtils.deserialize(store.getWithString(tokenName));

		// A token counts as usable only if it outlives now plus the requested margin, so a token
		// about to expire is replaced before it is handed out.
		if (accessToken == null || !accessToken.stillValidIn(minimumValiditySeconds)) {
			accessToken = tokenFactory.create();
			// The fresh token is stored under the same name, so later calls reuse it until it in
			// turn falls inside the margin.
			store.putWithString(tokenName, StorageUtils.serialize(accessToken));
		}

		return accessToken.getToken();
	}

	/** Removes any token with the given name. */
	public void removeToken(String tokenName) throws StorageException {
		store.removeWithString(tokenName);
	}

	/** Access token and its valid until attribute. */
	public static class AccessToken implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The actual token. */
		private final String token;

		/** The time until the token is valid in ms since 1970. */
		private final long validTo;

		/** Constructor */
		public AccessToken(String token, long validTo) {
			this.token = token;
			this.validTo = validTo;
		}

		/** Returns whether the token is still valid in the given amount of seconds. */
		public boolean stillValidIn(long seconds) {
			// The seconds are converted to milliseconds to match validTo. Example: with 60 seconds
			// and validTo ten seconds away, the sum exceeds validTo and the token counts as not
			// valid.
			return System.currentTimeMillis() + (1000L * seconds) < validTo;
		}

		/** @see #token */
		public String getToken() {
			return token;
		}

		/** @see #validTo */
		public long getValidTo() {
			return validTo;
		}
	}
}
