package com.melnevo.index.precommit;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index to store information on the pre-commit uploads per user.
 */
@Index(name = PreCommitUserInfoIndex.INDEX_NAME)
public class PreCommitUserInfoIndex extends IndexBase implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "user-precommit-timestamp";

	/** Constructor. */
	public PreCommitUserInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the timestamp of the last pre-commit upload of the user in the project. */
	public OptionalLong getLastUpload(String user, String project) throws StorageException {
		byte[] rawValue = store.getWithString(makeLastUploadKey(user, project));
		return ByteArrayUtils.byteArrayToOptionalLong(rawValue);
	}

	/** Sets the timestamp of the last pre-commit upload of the user in the project. */
	public void setLastUpload(String user, String project, long timestamp) throws StorageException {
		// Overwrites any earlier value. The new timestamp is not checked against the previous one.
		store.putWithString(makeLastUploadKey(user, project), ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Makes the key for a key-value pair in the index. */
	private static String makeLastUploadKey(String user, String project) {
		// The key combines user and project, for example user 'u1' in project 'p1' gives
		// 'last::u1::p1'.
		return "last::" + user + "::" + project;
	}
}
