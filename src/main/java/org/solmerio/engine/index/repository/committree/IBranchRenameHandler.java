package org.solmerio.engine.index.repository.committree;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Interface for the branch renamer.
 * <p>
 * All implementors must decide how to manage to consider multiple possible
 * mapping directions:: Coming from a git hash, a commit tree node, a pure
 * string to rename or just a branch name. Using the {@link RepoIndex}, it will
 * always be a scalar string.
 * <p>
 * The only exception to this {@link #getSortedMapping()}. Its manner of
 * handling the directions is a matter of the general contract.
 * <p>
 * It is recommended, that a thread-safe {@link ICCSMRepositoryIndex} is the
 * only owner of this class. Sharing it with other classes might cause
 * consistency problems.
 */
public interface IBranchRenameHandler {

	/**
	 * Returns a sorted mapping.
	 * <p>
	 * {@link Pair#first} is the string to be mapped, {@link Pair#second} is the
	 * string it is mapped on.
	 */
	PairList<String, String> getSortedMapping();

	/**
	 * This is the only overload with no unrenameBranch counterpart.
	 */
	CommitDescriptor renameBranch(CommitDescriptor commitDescriptor);

	/**
	 * rename and unrename exist in pairs for strings, revisions and revision lists.
	 * NopBranchRenameHandler returns every input unchanged.
	 */
	String renameBranch(String branchName);

	String unrenameBranch(String branchName);

	CommitTreeRevision renameBranch(CommitTreeRevision revision);

	CommitTreeRevision unrenameBranch(CommitTreeRevision revision);

	/**
	 * The list overloads map whole revision lists, such as parent revisions, in one call.
	 */
	List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions);

	List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions);

}
