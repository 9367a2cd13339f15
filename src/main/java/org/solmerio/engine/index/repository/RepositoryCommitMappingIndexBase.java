package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for indices mapping commits to certain IDs and vice versa. */
public abstract class RepositoryCommitMappingIndexBase extends IndexBase {

	/** Prefix for keys of commits. */
	private static final byte[] COMMIT_KEY_PREFIX = new byte[] { 'c' };

	/** Prefix for keys of ids. */
	public static final byte[] ID_KEY_PREFIX = new byte[] { 'i' };

	/** Constructor. */
	public RepositoryCommitMappingIndexBase(IStore store) {
		super(store);
	}

	/** Adds values to the index. */
	public void addValues(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();
		SetMap<String, CommitDescriptor> idsToCommits = new SetMap<>();

		for (CommitDescriptor commit : commitsToIds.getKeys()) {

			ArrayList<String> ids = new ArrayList<>(commitsToIds.getCollection(commit));
			for (String id : ids) {
				idsToCommits.add(id, commit);
			}

			// Each commit key is overwritten with the IDs from this update only; IDs stored for
			// that commit earlier are not merged in.
			values.add(makeCommitKey(commit), StorageUtils.serialize(ids));
		}

		UnmodifiableSet<String> allIds = idsToCommits.getKeys();
		// ID entries are read back so the new commits can be merged with those already stored
		// rather than replacing them.
		SetMap<String, CommitDescriptor> existingMappings = getCommitsForIds(allIds);

		for (String id : allIds) {
			Set<CommitDescriptor> commits = new HashSet<>(idsToCommits.getCollection(id));
			if (existingMappings.containsCollection(id)) {
				commits.addAll(existingMappings.getCollection(id));
			}
			// The set removes duplicate commits, and sorting gives a deterministic stored order.
			values.add(makeIdKey(id), StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(commits))));
		}

		// All commit and ID entries are written in a single put call.
		store.put(values);
	}

	/** Makes a key for the given commit. */
	private static byte[] makeCommitKey(CommitDescriptor commit) {
		// The one-byte prefix separates commit keys from ID keys in the same store.
		return ByteArrayUtils.concat(new byte[][] { COMMIT_KEY_PREFIX, commit.toBranchTimestampKey() });
	}

	/** Makes a key for the given id. */
	private static byte[] makeIdKey(String id) {
		return ByteArrayUtils.concat(new byte[][] { ID_KEY_PREFIX, StringUtils.stringToBytes(id) });
	}

	/** Returns a list of commits or empty list if id does not exist. */
	protected List<CommitDescriptor> getCommitsForId(String id) throws StorageException {
		byte[] value = store.get(makeIdKey(id));
		if (value == null) {
			return Collections.emptyList();
		}

		return StorageUtils.deserialize(value);
	}

	/** Return map of ids to commits. If no commits are available for an id, the collection will be empty. */
	protected SetMap<String, CommitDescriptor> getCommitsForIds(Collection<String> ids) throws StorageException {
		List<String> orderedIds = new ArrayList<>(ids);
		List<byte[]> keys = CollectionUtils.map(orderedIds, RepositoryCommitMappingIndexBase::makeIdKey);
		// Values come back in key order, so index i matches orderedIds.get(i); a missing key
		// yields null.
		List<byte[]> values = store.get(keys);

		SetMap<String, CommitDescriptor> result = new SetMap<>();
		for (int i = 0; i < values.size(); i++) {
			List<CommitDescriptor> commits = StorageUtils.deserialize(values.get(i));
			if (commits != null) {
				result.addAll(orderedIds.get(i), commits);
			} else {
				// Unknown IDs still get an empty collection so callers can call containsCollection
				// for every requested ID.
				result.addAll(orderedIds.get(i), new ArrayList<>());
			}
		}

		return result;
	}

	/** Returns the list of Ids for the commit, or null if the commit is unknown. */
	protected List<String> getIdsForCommit(CommitDescriptor commit) throws StorageException {
		// Null when the commit key is absent, because deserialize of a missing value yields null
		// here.
		return getIdsForCommits(Collections.singletonList(commit)).get(0);
	}

	/** Returns the list of Ids for commits. */
	protected List<List<String>> getIdsForCommits(List<CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = CollectionUtils.map(commits, RepositoryCommitMappingIndexBase::makeCommitKey);

		List<List<String>> result = new ArrayList<>();
		for (byte[] value : store.get(keys)) {
			// Entries stay in the order of the given commits; unknown commits add a null element.
			result.add(StorageUtils.deserialize(value));
		}

		return result;
	}

}
