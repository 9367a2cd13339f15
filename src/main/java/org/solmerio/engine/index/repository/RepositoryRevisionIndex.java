package org.solmerio.engine.index.repository;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index maps from a single repository revision to multiple commits and repositories. It extracts the different
 * commits from a single commit in a repository hierarchy.
 */
@Index(name = RepositoryRevisionIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class RepositoryRevisionIndex extends IndexBase implements IProjectIndex {

	/** The name of this index */
	public static final String INDEX_NAME = "revisions";

	/** Helper class, storing both a revision and repository identifier. */
	public static class RevisionAndRepository {

		/** The SCM revision */
		private final String revision;

		/** The repository id, associated with the revision */
		private final String repositoryIdentifier;

		/** Constructor */
		public RevisionAndRepository(String revision, String repositoryIdentifier) {
			this.revision = revision;
			this.repositoryIdentifier = repositoryIdentifier;
		}

		/** Returns the revision */
		public String getRevision() {
			return revision;
		}

		/** Returns the repository identifier */
		public String getRepositoryIdentifier() {
			return repositoryIdentifier;
		}
	}

	/**
	 * Used for strings near revisions, to separate the revision/branch name from other information, e.g a repository
	 * identifier.
	 */
	private static final String REVISION_REPOSITORY_SEPARATOR = "~";

	/** Constructor */
	public RepositoryRevisionIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds multiple commits for a revision/repository combination.
	 * 
	 * @param values
	 *            The revision and repository key associated with the commits.
	 */
	public void addValues(PairList<RevisionAndRepository, CommitDescriptor> values) throws StorageException {
		PairList<String, byte[]> valuesToStore = new PairList<>();
		for (int i = 0; i < values.size(); i++) {
			// The key is revision, then "~", then repository id, so "r5" and "repoA" give
			// "r5~repoA". A second pair with the same revision and repository replaces the first
			// value in the store.
			String key = values.getFirst(i).getRevision() + REVISION_REPOSITORY_SEPARATOR
					+ values.getFirst(i).getRepositoryIdentifier();
			valuesToStore.add(key, StorageUtils.serialize(values.getSecond(i)));
		}
		store.putWithStrings(valuesToStore);
	}

	/** Gets all commits with their repository identifiers for a single revision. */
	public PairList<CommitDescriptor, String> getCommits(final String revision) throws StorageException {
		final PairList<CommitDescriptor, String> result = new PairList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String keyAsString = StringUtils.bytesToString(key);
				// The split is limited to two parts, so a repository id that itself contains "~"
				// is kept whole. A key without "~" would fail here with an index error.
				String repositoryIdentifier = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2)[1];
				CommitDescriptor commit = StorageUtils.<CommitDescriptor> deserialize(value);
				result.add(commit, repositoryIdentifier);
			}
		};
		// The prefix ends with the separator, so scanning "r5" does not also pick up keys for
		// revision "r50". A revision that contains "~" could still match keys of other revisions.
		store.scan(revision + REVISION_REPOSITORY_SEPARATOR, callback);
		// Errors thrown inside the callback are held by the callback, and they only reach the
		// caller here, after the scan has finished.
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Gets all commits for a single revision and returns the first commit (in commit order).
	 */
	public Optional<CommitDescriptor> getFirstCommit(final String revision) throws StorageException {
		// The order here comes from the natural ordering of CommitDescriptor. If no entry exists
		// for the revision, the result is empty.
		return getCommits(revision).extractFirstList().stream().sorted().findFirst();
	}

	/***
	 * Returns all revisions currently in the index.
	 */
	public Set<String> getAllRevisions() throws StorageException {
		Set<String> revisions = new HashSet<>();
		// The empty prefix scans every key in the index. The set is guarded because the store may
		// call the callback from more than one thread.
		store.scanKeys(new byte[0], (key, value) -> {
			String keyAsString = StringUtils.bytesToString(key);
			// Only the part before the first "~" is kept, so two repositories with the same
			// revision give one entry.
			String revision = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2)[0];
			synchronized (revisions) {
				revisions.add(revision);
			}
		});
		return revisions;
	}

}
