package org.solmerio.engine.service.authentication;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index for storing session tokens. Maps from secure session tokens to the
 * expiration time of this session.
 */
@Index(name = SessionIndex.INDEX_NAME, options = EStorageOption.ENCRYPTED)
public class SessionIndex extends LongIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "sessions";

	/** Constructor. */
	public SessionIndex(IStore store) {
		super(store);
	}

	/**
	 * Removes all tokens associated for the given username. This might be used
	 * on logout or if the user's password changes.
	 */
	public void removeTokensForUser(String username) throws StorageException {
		// Tokens are keyed with the prefix "username:", so one prefix scan finds all of a user's
		// sessions.
		String userTokenPrefix = username + ":";
		// A username that is a prefix of another name followed by ':' would match too; the scan
		// matches on the prefix only.
		List<byte[]> userTokens = StorageUtils.listKeysStartingWith(userTokenPrefix, store);
		store.remove(userTokens);
	}
}
