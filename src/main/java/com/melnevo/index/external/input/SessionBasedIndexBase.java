package com.melnevo.index.external.input;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for indexes of upload sessions, which map each commit to at most one session. The
 * commit is stored under a key made of {@link #COMMIT_KEY_PREFIX} and the commit's string
 * representation (<code>branch@timestamp</code>).
 */
public abstract class SessionBasedIndexBase extends IndexBase {

	/** Prefix of the keys that map commits to sessions. */
	private static final String COMMIT_KEY_PREFIX = "##commit##";

	/** Constructor. */
	protected SessionBasedIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key under which the session of the commit is stored. */
	protected static byte[] commitKey(CommitDescriptor commit) {
		return StringUtils.stringToBytes(COMMIT_KEY_PREFIX + commit.toString());
	}

	/**
	 * Returns the commit of a key created by {@link #commitKey(CommitDescriptor)}, or
	 * <code>null</code> if the key is no commit key.
	 */
	protected static CommitDescriptor commitFromKey(byte[] key) {
		String keyString = StringUtils.bytesToString(key);
		if (!keyString.startsWith(COMMIT_KEY_PREFIX)) {
			return null;
		}
		return CommitDescriptor.fromStringRepresentation(keyString.substring(COMMIT_KEY_PREFIX.length()));
	}

	/**
	 * Fails if there already is a session for the commit, since each commit can only take one
	 * upload.
	 */
	protected void ensureSessionIsUnique(CommitDescriptor commit) throws StorageException {
		if (store.get(commitKey(commit)) != null) {
			throw new StorageException("There already is an upload session for commit " + commit
					+ ". Each commit can only hold one upload.");
		}
	}
}
