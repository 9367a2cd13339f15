/*
 * Maps branch names between their original and transformed forms and remembers each mapping in
 * both directions. Names are transformed lazily: the first renameBranch call for a name applies
 * the transformation and stores the result, and later calls read the stored value. Pairs saved
 * earlier and passed to the constructor seed both maps, and getSortedMapping produces the forward
 * map for saving, so names map the same way after reloading. unrenameBranch succeeds only for
 * names that were seeded or produced by renameBranch.
 */
package org.solmerio.engine.index.repository.committree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/** This implementation of the {@link IBranchRenameHandler} caches the renames. */
public class CachingBranchRenameHandler implements IBranchRenameHandler {

	private final ILogger logger;
	private final StringTransformation branchTransformation;

	/**
	 * Maps each original name to its transformed name; getSortedMapping builds its result from
	 * this map.
	 */
	private final Map<String, String> renameMapping = new HashMap<>();
	/**
	 * Maps each transformed name back to its original; if several originals transform to the same
	 * name, the last one recorded wins.
	 */
	private final Map<String, String> unrenameMapping = new HashMap<>();

	/**
	 * Create a new {@link CachingBranchRenameHandler} with a {@link PairList} of
	 * renames and a branch transformation. The transformation is used for newly
	 * encountered branches that are not contained in the {@link PairList}.
	 */
	public CachingBranchRenameHandler(ILogger logger, StringTransformation branchTransformation,
			PairList<String, String> sortedRenameMapping) {
		this.logger = logger;
		// This handler must only be created when there is something to transform.
		CCSMAssert.isTrue(branchTransformation.containsTransformations(),
				"branchTransformation must contain transformations! This is a programming error.");
		this.branchTransformation = branchTransformation;
		// Seeding both maps lets unrenameBranch resolve names stored in an earlier run before any
		// renameBranch call.
		for (Pair<String, String> renaming : sortedRenameMapping) {
			renameMapping.put(renaming.getFirst(), renaming.getSecond());
			unrenameMapping.put(renaming.getSecond(), renaming.getFirst());
		}
	}

	@Override
	public PairList<String, String> getSortedMapping() {
		PairList<String, String> sortedMapping = new PairList<>();
		for (Map.Entry<String, String> entry : renameMapping.entrySet()) {
			sortedMapping.add(entry.getKey(), entry.getValue());
		}
		// Sorting by original name makes the saved list independent of HashMap iteration order.
		CollectionUtils.sortByFirst(sortedMapping);
		return sortedMapping;
	}

	@Override
	public CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		// A null descriptor, such as an absent injected parent, is returned as null.
		if (commitDescriptor == null) {
			return null;
		}
		return new CommitDescriptor(renameBranch(commitDescriptor.getBranchName()), commitDescriptor.getTimestamp());
	}

	@Override
	public String renameBranch(String branchName) {
		if (renameMapping.containsKey(branchName)) {
			return renameMapping.get(branchName);
		}
		String renamedBranchName = branchTransformation.apply(branchName);
		renameMapping.put(branchName, renamedBranchName);
		// For example, if 'a' and 'b' both transform to 'c', renaming 'a' and then 'b' logs this
		// warning. Afterwards, unrenaming 'c' returns 'b', while both 'a' and 'b' still rename to
		// 'c'.
		if (unrenameMapping.containsKey(renamedBranchName)) {
			logger.warn("Encountered different branches that lead to same renamed branch name '" + renamedBranchName + "': '"
					+ branchName + "' and '" + unrenameMapping.get(renamedBranchName) + "'");
		}
		unrenameMapping.put(renamedBranchName, branchName);
		return renamedBranchName;
	}

	@Override
	public String unrenameBranch(String branchName) {
		String original = unrenameMapping.get(branchName);
		// A name that was neither renamed nor loaded has no entry and fails this assertion.
		CCSMAssert.isNotNull(original, "Did not find original branch name for renamed branch " + branchName);
		return original;
	}

	@Override
	public CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		// Only the branch name changes; the revision id is carried into a new object.
		return new CommitTreeRevision(revision.getRevision(), renameBranch(revision.getBranchName()));
	}

	@Override
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return new CommitTreeRevision(revision.getRevision(), unrenameBranch(revision.getBranchName()));
	}

	@Override
	public List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		return CollectionUtils.map(revisions, this::renameBranch);
	}

	@Override
	public List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		return CollectionUtils.map(revisions, this::unrenameBranch);
	}
}
