package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * A branch agnostic index for saving the most recent blacklisted finding infos across branches.
 */
@Index(name = BranchAgnosticFindingBlacklistIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class BranchAgnosticFindingBlacklistIndex extends IndexBase implements IProjectIndex {

	/**
	 * The name of this index.
	 */
	public static final String INDEX_NAME = "x-finding-blacklist";

	/**
	 * Constructor
	 */
	public BranchAgnosticFindingBlacklistIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the given {@link FindingBlacklistInfo} for the given finding ID only when its timestamp is newer than an
	 * existing one.
	 */
	public void setIfNewer(FindingBlacklistInfo blacklistInfo) throws StorageException {
		// Read-compare-write is not atomic; concurrent callers for the same finding could
		// interleave between the read and the put.
		FindingBlacklistInfo existing = getExistingBlacklistInfo(blacklistInfo.getFindingId());
		// Strictly newer wins, so an info with an equal timestamp does not overwrite the stored
		// one. Across branches this keeps the most recent blacklisting regardless of processing
		// order.
		if (existing == null || existing.getTimestamp() < blacklistInfo.getTimestamp()) {
			store.putWithString(blacklistInfo.getFindingId(), StorageUtils.serialize(blacklistInfo));
		}
	}

	/**
	 * Removes the value with the given key only when the given immediate timestamp is newer than the timestamp of the
	 * existing value.
	 */
	public void removeIfNewer(String findingId, long immediateTimestamp) throws StorageException {
		FindingBlacklistInfo existing = getExistingBlacklistInfo(findingId);
		// A removal only applies if it happened after the stored blacklisting, so an older
		// un-blacklist from another branch cannot undo a newer blacklist. With no existing entry
		// the remove is a no-op.
		if (existing == null || existing.getTimestamp() < immediateTimestamp) {
			store.removeWithString(findingId);
		}
	}

	/**
	 * @return the existing {@link FindingBlacklistInfo} for a given blacklisted finding id.
	 */
	public FindingBlacklistInfo getExistingBlacklistInfo(String findingId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(findingId));
	}
}
