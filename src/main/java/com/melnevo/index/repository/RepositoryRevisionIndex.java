package com.melnevo.index.repository;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Persists mappings between revisions and {@link CommitDescriptor} for a single project.
 * <p>
 * The same commit may be known under the same revision in several repositories, so each mapping is keyed by
 * 'revision~repositoryIdentifier'.
 */
@Index(name = RepositoryRevisionIndex.INDEX_NAME, options = {
		EStorageOption.NO_ROLLBACK, EStorageOption.COMMIT_ISOLATED
}, valueClasses = {
		String.class,
		CommitDescriptor.class
})
@IndexWithCache(value = RepositoryRevisionIndexCache.class)
public class RepositoryRevisionIndex implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INDEX_NAME = "revisions";

	// Each store below is a separate partition of the one index store, so the same
	// 'revision~repository' key can appear in the known and the processed partition without
	// clashing.
	private static final String KNOWN_REPOSITORY_COMMITS_PARTITION_NAME = "all_revisions_partition";
	private static final String PROCESSED_COMMITS_PARTITION_NAME = "processed_revisions_partition";
	private static final String ACTIVE_REVISIONS_PARTITION_NAME = "active_revisions_partition";

	/**
	 * Separates the repository identifier from the Revision (e.g. abcd1234~repositoryId) in a key.
	 */
	private static final String REVISION_REPOSITORY_SEPARATOR = "~";

	private final ConvenientStore knownRepositoryCommitsStore;
	private final ConvenientStore processedCommitsStore;
	private final ConvenientStore activeRevisionsStore;
	private final SynchronizedCacheAccess<RepositoryRevisionIndexCache> repositoryRevisionIndexCache;

	/**
	 * Index constructor. <em>For internal use only!</em>
	 */
	public RepositoryRevisionIndex(
			IStore store,
			SynchronizedCacheAccess<RepositoryRevisionIndexCache> repositoryRevisionIndexCache) {
		this.processedCommitsStore = new ConvenientStore(
				new DelegatingPartitionStore(store, PROCESSED_COMMITS_PARTITION_NAME), false);
		this.knownRepositoryCommitsStore = new ConvenientStore(
				new DelegatingPartitionStore(store, KNOWN_REPOSITORY_COMMITS_PARTITION_NAME), false);
		this.activeRevisionsStore = new ConvenientStore(
				new DelegatingPartitionStore(store, ACTIVE_REVISIONS_PARTITION_NAME), false);
		this.repositoryRevisionIndexCache = repositoryRevisionIndexCache;
	}

	/**
	 * Unit testing constructor.
	 */
	public RepositoryRevisionIndex() {
		// Pairs an in-memory store with a local broker, so cache invalidation stays inside this
		// process.
		this(new InMemoryStore(), new SynchronizedCacheAccess<>(
				new RepositoryRevisionIndexCache(), "ignored", new LocalMessageBroker()
		));
	}

	public void setKnownRepositoryCommits(PairList<RevisionAndRepository, CommitDescriptor> values) throws StorageException {
		writeValuesToStore(values, knownRepositoryCommitsStore);
	}

	public void setProcessedCommits(PairList<RevisionAndRepository, CommitDescriptor> values) throws StorageException {
		writeValuesToStore(values, processedCommitsStore);
	}

	// Shared by both bulk setters; the store parameter is whichever partition is passed in, not
	// only the known-commits one.
	private static void writeValuesToStore(PairList<RevisionAndRepository, CommitDescriptor> values, ConvenientStore knownRepositoryCommitsStore) throws StorageException {
		// Keys and values are built first and written in one putWithStrings call, so a
		// serialization failure aborts before anything is stored.
		PairList<String, byte[]> valuesToStore = new PairList<>();
		for (int i = 0; i < values.size(); i++) {
			valuesToStore.add(
					createKey(values.getFirst(i)),
					StorageUtils.serialize(values.getSecond(i))
			);
		}
		knownRepositoryCommitsStore.putWithStrings(valuesToStore);
	}

	/**
	 * Stores the given revision to {@link CommitDescriptor} mapping as a commit already processed by the Melnevo
	 * pipeline.
	 */
	public void setProcessedCommit(RevisionAndRepository revisionAndRepository, CommitDescriptor commitDescriptor)
			throws StorageException {
		processedCommitsStore.putWithString(createKey(revisionAndRepository),
				StorageUtils.serialize(commitDescriptor)
		);
	}

	/**
	 * Stores all known commits in a separate store.
	 */
	public void setKnownRepositoryCommit(RevisionAndRepository revisionAndRepository, CommitDescriptor commitDescriptor)
			throws StorageException {

		knownRepositoryCommitsStore.putWithString(
				createKey(revisionAndRepository),
				StorageUtils.serialize(commitDescriptor)
		);
	}

	/**
	 * The revision store of the {@link RepositoryRevisionIndex} is a key value store. The key of a mapping is composed
	 * of both the given {@link RevisionAndRepository#revision()} and the
	 * {@link RevisionAndRepository#repositoryIdentifier()}. We consciously put the revision first in the key so that we
	 * can do prefix scanning of the store for all commits belonging to the same revision.
	 */
	private static String createKey(RevisionAndRepository revisionAndRepository) {
		// Keys are always 'revision~repositoryIdentifier', e.g. "abcd1234~repoA". A revision
		// containing '~' would make the split in the callback cut it at its first '~'.
		return revisionAndRepository.revision() + REVISION_REPOSITORY_SEPARATOR
				+ revisionAndRepository.repositoryIdentifier();
	}

	/**
	 * Returns a pair list containing all entries for the given revision that were already processed by the
	 * Melnevo pipeline.
	 * <p>
	 * In case we cannot find an exact match for the revision, we simply return all entries starting with it.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getProcessedCommits(String revision) throws StorageException {
		return getCommitsFromStore(revision, processedCommitsStore);
	}

	/**
	 * Returns a pair list containing all known entries for the given revision.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getKnownRepositoryCommits(String revision) throws StorageException {
		return getCommitsFromStore(revision, knownRepositoryCommitsStore);
	}

	// The scan prefix is the bare revision without the separator, so "abcd" also matches
	// "abcd1234~repoA"; this is what allows short revisions to be looked up.
	private static PairList<CommitDescriptor, RevisionAndRepository> getCommitsFromStore(String revision, ConvenientStore store) throws StorageException {

		PairList<CommitDescriptor, RevisionAndRepository> result = new PairList<>();
		ExceptionHandlingKeyValueCallback callback = new ExceptionHandlingKeyValueCallback(result);
		// Scanning all keys starting with the given revision.
		store.scan(revision, callback);
		// The callback swallows storage errors during the scan; they must be rethrown here, or a
		// failed scan would look like an empty result.
		callback.throwCaughtException();

		// Prefer entries whose revision matches exactly instead of entries whose revision only starts with it.
		// If there is no exact match, then return all alternatives.
		PairList<CommitDescriptor, RevisionAndRepository> exactMatches = result
				.filter((commit, revisionAndResult) -> revisionAndResult.revision().equals(revision));
		// Example: a lookup of "abcd" with keys "abcd~r1" and "abcd12~r2" returns only the first;
		// with only "abcd12~r2" stored, it returns that one. An empty store gives an empty list.
		if (exactMatches.isEmpty()) {
			return result;
		}

		return exactMatches;
	}

	/**
	 * Returns the first commit (by natural ordering) for the given revision out of the
	 * {@link #getKnownRepositoryCommits}.
	 */
	public Optional<CommitDescriptor> getFirstKnownRepositoryCommit(String revision) throws StorageException {
		// Sorting makes the choice independent of scan order when a revision maps to commits in
		// several repositories; an empty result gives an empty Optional.
		return getKnownRepositoryCommits(revision).extractFirstList().stream().sorted().findFirst();
	}

	/**
	 * Returns the first commit (by natural ordering) for the given revision out of the {@link #getProcessedCommits}.
	 */
	public Optional<CommitDescriptor> getFirstProcessedCommit(String revision) throws StorageException {
		return getProcessedCommits(revision).extractFirstList().stream().sorted().findFirst();
	}

	/**
	 * Returns the list of all revisions that were already processed by the Melnevo pipeline.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getAllProcessedRevisions() throws StorageException {
		return getAllRevisionsFromStore(processedCommitsStore);
	}

	/**
	 * Returns the list of all known revisions.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getAllKnownRepositoryRevisions() throws StorageException {
		return getAllRevisionsFromStore(knownRepositoryCommitsStore);
	}

	private static PairList<CommitDescriptor, RevisionAndRepository> getAllRevisionsFromStore(ConvenientStore store) throws StorageException {
		PairList<CommitDescriptor, RevisionAndRepository> result = new PairList<>();
		ExceptionHandlingKeyValueCallback callback = new ExceptionHandlingKeyValueCallback(result);
		// The empty prefix scans the whole partition. As in getCommitsFromStore, errors caught by
		// the callback are rethrown here.
		store.scan("", callback);
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Removes the given revisions from both known stores, pruning obsolete revision → {@link CommitDescriptor} mappings.
	 */
	public void removeRevisions(Collection<String> revisions) throws StorageException {
		// An empty collection removes nothing.
		for (String revision : revisions) {
			// Using prefix removal since keys have repository suffixes (e.g. "revision~repo").
			// Using exact key removal would not work.
			String revisionPrefix = revision + REVISION_REPOSITORY_SEPARATOR;
			// The separator is appended so that removing "abcd" does not also remove
			// "abcd1234~..." entries.
			processedCommitsStore.removeByPrefix(revisionPrefix);
			knownRepositoryCommitsStore.removeByPrefix(revisionPrefix);
		}
	}

	/**
	 * Updates the set of active revisions for a repository and invalidates the cache.
	 * Revisions that are no longer active will be pruned from both primary stores.
	 */
	public void setActiveRevisions(String repositoryIdentifier, HashSet<String> newActiveRevisions) throws StorageException {
		// The previous set must be read before the new one is written, otherwise the difference
		// would always be empty.
		Set<String> previousActiveRevisions = getActiveRevisions(repositoryIdentifier);
		// Dead revisions are those active before but not in the new set; e.g. previous {a, b} and
		// new {b, c} prune only a.
		Set<String> deadRevisions = CollectionUtils.differenceSet(previousActiveRevisions, newActiveRevisions);

		activeRevisionsStore.putWithString(repositoryIdentifier, StorageUtils.serialize(newActiveRevisions));
		// Invalidation follows the write, so the next getActiveRevisions reloads the new set from
		// the store instead of the cached old one.
		repositoryRevisionIndexCache.invalidate("Active revisions updated for repository: " + repositoryIdentifier);

		if (!deadRevisions.isEmpty()) {
			LOGGER.debug("Pruning {} dead revisions from RepositoryRevisionIndex for repository {}", deadRevisions.size(), repositoryIdentifier);
			// Only this repository's mappings are pruned; the revision may still be active in another.
			for (String revision : deadRevisions) {
				String key = createKey(new RevisionAndRepository(revision, repositoryIdentifier));
				processedCommitsStore.removeWithString(key);
				knownRepositoryCommitsStore.removeWithString(key);
			}
		}
	}

	/**
	 * Returns the set of active revisions for the given repository.
	 */
	private Set<String> getActiveRevisions(String repositoryIdentifier) throws StorageException {
		return repositoryRevisionIndexCache.getOrUpdate(
				cache -> cache.getOrUpdateActiveRevisions(repositoryIdentifier,
						repositoryName -> loadActiveRevisionsFromStore(repositoryName))
		);
	}

	private Set<String> loadActiveRevisionsFromStore(String repositoryIdentifier) throws StorageException {
		byte[] storedValue = activeRevisionsStore.getWithString(repositoryIdentifier);
		//noinspection unchecked
		return storedValue == null ? Collections.emptySet() : StorageUtils.deserialize(storedValue);
	}

	/**
	 * Maps a revision to a {@link CommitDescriptor}. The same commit (and thus also the same
	 * {@link CommitDescriptor}) can be contained in multiple repositories and, thus must be mapped to multiple keys.
	 */
	public record RevisionAndRepository(String revision, String repositoryIdentifier) {
	}

	// The scan may invoke the callback from several threads, so appends to the shared result list
	// are synchronized.
	@ThreadSafe
	private static class ExceptionHandlingKeyValueCallback extends ExceptionHandlingKeyValueCallbackBase {
		private final PairList<CommitDescriptor, RevisionAndRepository> result;

		private ExceptionHandlingKeyValueCallback(PairList<CommitDescriptor, RevisionAndRepository> result) {
			this.result = result;
		}

		@Override
		protected synchronized void callbackWithException(byte[] key, byte[] value) throws StorageException {
			String keyAsString = StringUtils.bytesToString(key);
			@SuppressWarnings("unchecked")
			CommitDescriptor commit = StorageUtils.deserialize(value);
			// The limit of 2 keeps any further '~' inside the repository identifier. A key without
			// '~' would make splitKey[1] throw.
			String[] splitKey = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2);
			String fullRevision = splitKey[0];
			String repositoryIdentifier = splitKey[1];

			result.add(
					commit,
					new RevisionAndRepository(fullRevision, repositoryIdentifier)
			);
		}
	}
}
