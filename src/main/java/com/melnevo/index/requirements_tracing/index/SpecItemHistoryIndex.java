/*
 * Stores the history of spec items as keyed objects under commit times, compressed and commit
 * isolated, with one SpecItemDescriber shared by all instances. It adds removal by issue id and a
 * full clear of its store.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueDescriber;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.UnbranchedKeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An index of {@link SpecItem}s.
 */
@Index(name = SpecItemHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED })
public class SpecItemHistoryIndex extends UnbranchedKeyedObjectIndexBase<SpecItem>
		implements IIssueHistoryIndex<SpecItem> {

	/** The name of this index. */
	public static final String INDEX_NAME = "spec-item-history";

	/** The describer that is used. */
	static final SpecItemDescriber DESCRIBER = new SpecItemDescriber();

	public SpecItemHistoryIndex(IStore store) {
		// All instances use the same static describer, so key and type mappings registered by it
		// are shared between them.
		super(store, DESCRIBER);
	}

	@Override
	public void remove(Collection<MelnevoIssueId> issueIds, long commitTime) throws StorageException {
		// Each issue id is converted to its stored key, and all of them are removed as of the
		// given commit time.
		removeIds(commitTime, issueIds.stream().map(IssueDescriber::getId).toList());
	}

	@VisibleForTesting
	public void clear() throws StorageException {
		// Clears the entire underlying store, not just the entries of one commit.
		StorageUtils.clearStore(store);
	}
}
