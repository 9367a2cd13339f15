package org.solmerio.engine.index.core;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * A storage system that resolves branched read history access options to a
 * concrete commit (using a {@link CommitResolver}) before opening project
 * indices.
 */
public class CommitResolvingStorageSystem extends SchemaAwareStorageSystem {

	/**
	 * The commit resolver.
	 */
	private final CommitResolver commitResolver;

	/**
	 * These members store the already cached indices that were resolved to
	 * another history access option.
	 */
	private final TwoDimHashMap<Class<? extends IStorageIndex>, HistoryAccessOption, HistoryAccessOption> cachedResolvedHistoryAccessOptions = new TwoDimHashMap<>();

	/**
	 * Resolved history access options of dynamic-name indices, keyed by index
	 * class and index name.
	 */
	private final TwoDimHashMap<List<Object>, HistoryAccessOption, HistoryAccessOption> cachedResolvedDynamicHistoryAccessOptions = new TwoDimHashMap<>();

	/**
	 * Creates a new storage system based on a history storage system using no
	 * read caching.
	 * 
	 * @see #CommitResolvingStorageSystem(IStorageSystem, CommitResolver, boolean)
	 */
	public CommitResolvingStorageSystem(IStorageSystem storageSystem, CommitResolver commitResolver)
			throws StorageException {
		// Delegates with read caching off, so every open asks the commit resolver again.
		this(storageSystem, commitResolver, false);
	}

	/**
	 * Creates a new storage system based on a history storage system.
	 *
	 * @param storageSystem   the history storage system containing the index data.
	 * @param commitResolver  the {@link CommitResolver}.
	 * @param readCachingMode if true, it is assured that once an index is opened,
	 *                        it is not read from disk again - leading to improved
	 *                        performance at the cost of higher memory usage.
	 * @see SchemaAwareStorageSystem#SchemaAwareStorageSystem(IStorageSystem,
	 *      boolean)
	 */
	public CommitResolvingStorageSystem(IStorageSystem storageSystem, CommitResolver commitResolver,
			boolean readCachingMode) throws StorageException {
		super(storageSystem, readCachingMode);
		this.commitResolver = commitResolver;
	}

	/** @see IStorageSystem@openProjectIndex */
	@Override
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The option is resolved before the parent opens the index, so branched reads reach it as
		// reads of one concrete commit.
		return super.openProjectIndex(indexClass,
				resolveHistoryAccessOptionCached(historyAccessOption, indexClass, Optional.empty()));
	}

	/** @see IStorageSystem@openProjectIndex */
	@Override
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return super.openProjectIndex(indexClass, indexName,
				resolveHistoryAccessOptionCached(historyAccessOption, indexClass, Optional.of(indexName)));
	}

	/**
	 * Calls {@link #resolveHistoryAccessOption(HistoryAccessOption, Class, Optional)}
	 * (if {@link #shouldCacheIndexes} is activated, the result is cached for all
	 * further calls)
	 */
	private HistoryAccessOption resolveHistoryAccessOptionCached(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, Optional<String> indexName) throws StorageException {

		// Without index caching nothing is stored, and each call resolves afresh against the
		// current state of history.
		if (!shouldCacheIndexes) {
			return resolveHistoryAccessOption(historyAccessOption, indexClass, indexName);
		}

		if (indexName.isPresent()) {
			List<Object> dynamicKey = Arrays.asList(indexClass, indexName.get());
			HistoryAccessOption dynamicResult = cachedResolvedDynamicHistoryAccessOptions.getValue(dynamicKey,
					historyAccessOption);
			if (dynamicResult == null) {
				dynamicResult = resolveHistoryAccessOption(historyAccessOption, indexClass, indexName);
				cachedResolvedDynamicHistoryAccessOptions.putValue(dynamicKey, historyAccessOption, dynamicResult);
			}
			return dynamicResult;
		}

		HistoryAccessOption cachedResult = cachedResolvedHistoryAccessOptions.getValue(indexClass, historyAccessOption);
		// Once stored, a resolved option is reused for every later open of this index class with
		// the same requested option, for the lifetime of this storage system.
		if (cachedResult == null) {
			cachedResult = resolveHistoryAccessOption(historyAccessOption, indexClass, indexName);
			cachedResolvedHistoryAccessOptions.putValue(indexClass, historyAccessOption, cachedResult);
		}
		return cachedResult;
	}

	/**
	 * Resolves the history access option. Null, unbranched and write options are
	 * returned as is; all other options are resolved to a read option for the
	 * commit determined by the {@link CommitResolver}.
	 * 
	 * @param historyAccessOption the history access option to resolve
	 * @param indexClass          the type of the index which has to resolve
	 *                            history.
	 * @param indexName           an optional index name, if the index which has to
	 *                            resolve history is a dynamic index
	 * @return the resolved history access option
	 */
	/* package */ HistoryAccessOption resolveHistoryAccessOption(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, Optional<String> indexName) throws StorageException {

		// A null option passes through unchanged and is never given to the resolver.
		if (historyAccessOption == null) {
			return null;
		}

		if (historyAccessOption.isUnbranched()) {
			// not branched storage, just return the option from the query
			return historyAccessOption;
		}

		// Write options are never pinned to a commit; only branched read options reach the
		// resolver.
		if (historyAccessOption.isWriteMode()) {
			// write option, just return it
			return historyAccessOption;
		}

		CommitDescriptor resolvedCommit;
		// Dynamic-name indices use the overload that takes the name, so the resolver can tell
		// indices of the same class apart.
		if (indexName.isPresent()) {
			resolvedCommit = commitResolver.resolveCommit(historyAccessOption, indexClass, indexName.get(), this);
		} else {
			resolvedCommit = commitResolver.resolveCommit(historyAccessOption, indexClass, this);
		}

		// The result is always a read option for the single resolved commit.
		return IndexUtils.createReadHistoryAccessOption(resolvedCommit);
	}
}
