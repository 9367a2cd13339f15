package com.melnevo.index.repository.tfs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Project index for storing information about a TFS project, i.e. the known
 * branches, the last scan revision and the start and end revisions.
 */
@Index(name = "(dynamic)", options = EStorageOption.COMPRESSED)
public class TfsRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase
		implements IRollbackableIndex {

	/** Standard name of this index */
	public static final String BASE_NAME = "tfs-repository-infos";

	/** Key used to store the revision of the last scan. */
	private static final String LAST_SCAN_KEY = "last-scan";

	/** Key used to store the start revision. */
	private static final String START_REVISION_KEY = "start-revision";

	/** Key used to store the end revision. */
	private static final String END_REVISION_KEY = "end-revision";

	/** Key used to store the known branches. */
	private static final String KNOWN_BRANCHES_KEY = "branches";

	/** Constructor. */
	public TfsRepositoryInfoIndex(IStore store) {
		// Each value is stored under a fixed string key; revisions are stored as int bytes and
		// branches as a serialized list.
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch)
			throws StorageException {
		// Knowledge is aggregated over all branches, so the index is cleared
		// and rebuilt from scratch
		StorageUtils.clearStore(store);
	}


	/** Store the known branches. */
	public void setKnownBranches(Collection<String> branches)
			throws StorageException {
		// Branches are sorted before serialization, so the same set always yields the same stored
		// bytes.
		store.putWithString(KNOWN_BRANCHES_KEY,
					StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(branches))));
	}

	/** Get the known branches. */
	public Set<String> getKnownBranches() throws StorageException {
		// A missing entry gives an empty set rather than null.
		Set<String> result = new HashSet<>();
		ArrayList<String> values = StorageUtils.deserializeStringList(store.getWithString(KNOWN_BRANCHES_KEY));
		if (values != null) {
			result.addAll(values);
		}
		return result;
	}

	/** Obtain scan revision as stored in index. */
	public OptionalInt getLastScanRevision() throws StorageException {
		return getOptionalIntValue(LAST_SCAN_KEY);
	}

	/** Store scan revision in index. */
	public void setLastScanRevision(int revision) throws StorageException {
		// Overwrites any earlier value; the last call wins.
		store.putWithString(LAST_SCAN_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	/** Keep track of starting revision in database. */
	public void setStartRevision(int revision) throws StorageException {
		store.putWithString(START_REVISION_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	/** Keep track of end revision in database. */
	public void setEndRevision(int revision) throws StorageException {
		store.putWithString(END_REVISION_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	/** Get the starting revision as stored in the database. */
	public OptionalInt getStartRevision() throws StorageException {
		return getOptionalIntValue(START_REVISION_KEY);
	}

	/**
	 * Get the end revision as stored in the database if any. Returns a missing
	 * value to represent the HEAD revision.
	 */
	public OptionalInt getEndRevision() throws StorageException {
		return getOptionalIntValue(END_REVISION_KEY);
	}

	/**
	 * Get the value that corresponds to <code>key</code> as an integer. If there
	 * is no such value, a missing value is returned, otherwise the value is
	 * returned.
	 */
	private OptionalInt getOptionalIntValue(String key) throws StorageException {
		// An absent key maps to an empty OptionalInt; for the end revision this means HEAD.
		byte[] value = store.getWithString(key);
		if (value != null) {
			return OptionalInt.of(ByteArrayUtils.byteArrayToInt(value));
		} else {
			return OptionalInt.empty();
		}
	}

}
