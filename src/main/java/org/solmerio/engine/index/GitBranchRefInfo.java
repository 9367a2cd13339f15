package org.solmerio.engine.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

/**
 * Holds info about git refs needed for computing the
 * {@link GitCommitRefMap}.
 * 
 */
public class GitBranchRefInfo   {
	
	/** The ref for the current HEAD. */
	private final Ref headRef;

	/** All refs for the branch heads. */
	private final List<Ref> branchHeadRefs;

	private GitBranchRefInfo(Ref headRef, List<Ref> branchHeadRefs) {
		// Held read-only, so the list built by create cannot be changed through this object.
		this.branchHeadRefs = CollectionUtils.asUnmodifiable(branchHeadRefs);
		this.headRef = headRef;
	}

	/**
	 * Returns <code>true</code> if this ref info has an entry for the given branch.
	 * 
	 */
	public boolean containsRefForBranchName(String branchName) {
		if (branchName == null) {
			return false;
		}

		String branchHeadRefName = GitUtils.createBranchHeadRefName(branchName);
		return branchHeadRefs
				.stream()
				.map(Ref::getName)
				.anyMatch(branchHeadRefName::equals);
	}

	/**
	 * Returns a list of all branch names of refs matching the HEAD ref, i.e. if the branch HEAD ref shares the same
	 * commit with the HEAD ref. The list is empty if there is no HEAD ref or it has no commit.
	 * 
	 */
	public List<String> getBranchNamesMatchingHeadRef() {
		if (headRef == null) {
			return Collections.emptyList();
		}

		ObjectId headRevision = headRef.getObjectId();
		if (headRevision == null) {
			return Collections.emptyList();
		}

		List<String> branchNames = new ArrayList<>(branchHeadRefs.size());

		for (Ref branchHeadRef : branchHeadRefs) {
			// create only ever assigns a ref to headRef or to the list, never to both. A match
			// here means the info was built some other way.
			CCSMAssert.isFalse(headRef.equals(branchHeadRef), "Head ref should not be part of the branch head refs.");
			// Compares commits, not names. For example, main and a new feature branch at the
			// checked-out commit are both listed.
			if (headRevision.equals(branchHeadRef.getObjectId())) {
				GitUtils.getBranchNameFromRef(branchHeadRef).ifPresent(branchNames::add);
			}
		}

		return branchNames;
	}

	/**
	 * Generates a new compact and immutable representation of git refs.
	 * <p>
	 * The given refs must at least hold the refs for the HEAD and all branch HEADs.
	 * 
	 */
	public static GitBranchRefInfo create(Collection<Ref> refs) {
		// If several refs qualify as HEAD, the last one wins. With none, headRef stays null and
		// getBranchNamesMatchingHeadRef returns an empty list.
		Ref headRef = null;
		List<Ref> branchHeadRefs = new ArrayList<>();

		for (Ref ref : refs) {
			if (GitUtils.isHeadRef(ref)) {
				headRef = ref;
			} else if (GitUtils.isBranchHeadRef(ref)) {
				branchHeadRefs.add(ref);
			}
		}

		return new GitBranchRefInfo(headRef, branchHeadRefs);
	}

}
