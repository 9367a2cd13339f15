/*
 * Wraps another commit tree so that callers work with original branch names while the wrapped tree
 * stores transformed ones. Names passed to setters, lookups and addNode go through the rename
 * handler's renameBranch before they reach the wrapped tree. Names returned by the branch getters
 * and node lookups are mapped back with unrenameBranch. Returned nodes are wrapped in an inner
 * decorator that maps their names back in the same way. The handler keeps the name mapping in
 * memory: it is loaded from the commit tree index at construction and written back to it in
 * persist, after the wrapped tree has been persisted.
 */
package org.solmerio.engine.index.repository.committree;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * This is a facade for the {@link IChangeRetrieverCommitTree} that adds handling of branch
 * name transformations.
 */
public class BranchRenamingCommitTreeFacade implements IChangeRetrieverCommitTree {

	/**
	 * The wrapped tree, which holds branch names in their transformed form.
	 */
	private final IChangeRetrieverCommitTree commitTree;
	/**
	 * Chosen once in the constructor, depending on whether the transformation has any rules; it
	 * holds the mapping that persist writes back.
	 */
	private final IBranchRenameHandler branchRenameHandler;
	/**
	 * Source of the stored rename mapping and the place persist writes it to, under this class's
	 * simple name.
	 */
	private final CommitTreeIndex commitTreeIndex;

	/** Create a new Facade around a {@link CommitTreeIndex} and load the commit tree from it. */
	public BranchRenamingCommitTreeFacade(ILogger logger, StringTransformation branchTransformation,
			CommitTreeIndex commitTreeIndex) throws StorageException {
		// The tree is loaded before delegating, so a StorageException from loadTree escapes before
		// any rename state is built.
		this(commitTreeIndex.loadTree(), logger, branchTransformation, commitTreeIndex);
	}

	/** Creates a new Facade around a {@link CommitTreeIndex} and a loaded commit tree. */
	public BranchRenamingCommitTreeFacade(IChangeRetrieverCommitTree commitTree, ILogger logger,
			StringTransformation branchTransformation, CommitTreeIndex commitTreeIndex) throws StorageException {
		this.commitTree = commitTree;
		this.commitTreeIndex = commitTreeIndex;
		// The stored mapping is read only when transformations exist; otherwise the index is not
		// asked for it here.
		if (branchTransformation.containsTransformations()) {
			PairList<String, String> sortedRenameMapping = loadSortedRenameMapping();
			this.branchRenameHandler = new CachingBranchRenameHandler(logger, branchTransformation, sortedRenameMapping);
		} else {
			this.branchRenameHandler = new NopBranchRenameHandler();
		}
	}

	/** Loads the sorted rename mapping from the {@link CommitTreeIndex}. */
	@SuppressWarnings("unchecked")
	private PairList<String, String> loadSortedRenameMapping() throws StorageException {
		// Reads the entry that persist stores under this class's simple name; the unchecked cast
		// relies on that entry being a PairList of strings.
		PairList<String, String> sortedRenameMapping = (PairList<String, String>) commitTreeIndex
				.getAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName());
		// When nothing has been stored yet, an empty mapping is returned, so the handler starts
		// from the transformation alone.
		if (sortedRenameMapping == null) {
			return new PairList<>();
		}
		return sortedRenameMapping;
	}

	@Override
	public String getDefaultBranchName() {
		// The wrapped tree returns the stored, transformed name, so it is mapped back to the name
		// callers use.
		return unrenameBranch(commitTree.getDefaultBranchName());
	}

	@Override
	public void setDefaultBranchName(String defaultBranchName) {
		commitTree.setDefaultBranchName(renameBranch(defaultBranchName));
	}

	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		// The names are collected into a HashSet, so if two stored names map back to the same
		// original, that original appears only once.
		return CollectionUtils
				.asUnmodifiable(new HashSet<>(CollectionUtils.map(commitTree.getLiveBranchNames(), this::unrenameBranch)));
	}

	@Override
	public void setLiveBranchNames(Collection<String> branchNames) {
		commitTree.setLiveBranchNames(CollectionUtils.map(branchNames, this::renameBranch));
	}

	@Override
	public void persist() throws StorageException {
		// The tree is persisted first; if that throws, the rename mapping is not written.
		commitTree.persist();
		// The caching handler adds each newly seen name to its map, so this mapping includes names
		// first renamed since it was loaded.
		PairList<String, String> sortedRenameMapping = branchRenameHandler.getSortedMapping();
		commitTreeIndex.storeAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName(), sortedRenameMapping);
	}

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return commitTree.nodeExists(renameBranch(revision));
	}

	@Override
	public List<ICommitTreeNode> getAllNodes() {
		// Each node is wrapped so that its revision and parents report original branch names.
		return CollectionUtils.map(commitTree.getAllNodes(), node -> new BranchRenamingCommitTreeNode(node));
	}

	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		// Raw nodes are returned exactly as the wrapped tree holds them, so their branch names
		// stay in transformed form.
		return commitTree.getAllRawNodes();
	}

	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent) {
		// The revision, every parent revision and the injected parent are all renamed, so the
		// wrapped tree links them under the same stored names. injectedParent may be null, and the
		// caching handler returns null for it.
		commitTree.addNode(renameBranch(revision), timestamp, renameBranch(parentRevisions), errorHandler,
				renameBranch(injectedParent));
	}

	@Override
	public Map<String, String> getLatestContainedRevisionByBranch() {
		Map<String, String> result = new HashMap<>();
		// Only the keys are branch names; the revision values are passed through unchanged.
		for (Map.Entry<String, String> entry : commitTree.getLatestContainedRevisionByBranch().entrySet()) {
			result.put(unrenameBranch(entry.getKey()), entry.getValue());
		}
		return result;
	}

	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		return commitTree.resolveLatestRevisionBefore(renameBranch(branchName), timestamp);
	}

	/** This method renames the branch name of a {@link CommitDescriptor}. */
	private CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		return branchRenameHandler.renameBranch(commitDescriptor);
	}

	/** This method renames the branch name of a branch name. */
	public String renameBranch(String branchName) {
		return branchRenameHandler.renameBranch(branchName);
	}

	/** This method undoes the branch name renaming of a branch name. */
	public String unrenameBranch(String branchName) {
		return branchRenameHandler.unrenameBranch(branchName);
	}

	/** This method renames the branch name of a {@link CommitTreeRevision}. */
	private CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		return branchRenameHandler.renameBranch(revision);
	}

	/** This method undoes the branch name renaming of a {@link CommitTreeRevision}. */
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return branchRenameHandler.unrenameBranch(revision);
	}

	/** This method renames the branch name of list of {@link CommitTreeRevision}s. */
	private List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		return branchRenameHandler.renameBranch(revisions);
	}

	/** This method undoes the branch name renaming of list of {@link CommitTreeRevision}s. */
	private List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		return branchRenameHandler.unrenameBranch(revisions);
	}

	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, ILogger logger)
			throws RepositoryNeedsRollbackException {
		// Passed through as is: the commit descriptor is not renamed and the returned node is not
		// wrapped.
		return commitTree.findScheduledNodeByAdjustedCommitDescriptor(commit, logger);
	}

	@Override
	public boolean hasSchedulableNodes(Predicate<CommitTreeNode> isSchedulableFilter) {
		// Scheduling and expansion state take or return no branch names here and are delegated
		// unchanged.
		return commitTree.hasSchedulableNodes(isSchedulableFilter);
	}

	@Override
	public void extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier,
			List<CommitDescriptor> schedulableCommits, List<CommitDescriptor> schedulingAnnouncements,
			ILogger logger) {
		commitTree.extractAndUpdateSchedulableCommits(isSchedulableFilter, schedulingCommitModifier,
				schedulableCommits, schedulingAnnouncements, logger);
	}

	@Override
	public CommitTreeNode getNextSchedulableNode(Predicate<CommitTreeNode> isSchedulableFilter) {
		return commitTree.getNextSchedulableNode(isSchedulableFilter);
	}

	@Override
	public boolean hasScheduledNodes() {
		return commitTree.hasScheduledNodes();
	}

	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		// The lookup uses the stored name; a missing node stays null rather than being wrapped.
		ICommitTreeNode node = commitTree.getNodeByBranchAndAdjustedTimestamp(renameBranch(branchName), timestamp);
		if (node == null) {
			return null;
		}
		return new BranchRenamingCommitTreeNode(node);
	}

	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		// The revision is renamed for the lookup; a null result is returned without wrapping.
		ICommitTreeNode node = commitTree.getNodeByRevision(renameBranch(commitTreeRevision));
		if (node == null) {
			return null;
		}
		return new BranchRenamingCommitTreeNode(node);
	}

	@Override
	public void setLastExpanded(long expansionTimestamp) {
		commitTree.setLastExpanded(expansionTimestamp);
	}

	@Override
	public void resetLastExpandedTimestamp() {
		commitTree.resetLastExpandedTimestamp();
	}

	@Override
	public boolean wasRecentlyExpanded() {
		return commitTree.wasRecentlyExpanded();
	}

	/**
	 * Decorator around an {@link ICommitTreeNode} that performs name
	 * transformations.
	 */
	private class BranchRenamingCommitTreeNode implements ICommitTreeNode {

		/**
		 * The wrapped node from the tree, whose branch names are in transformed form.
		 */
		private final ICommitTreeNode node;

		public BranchRenamingCommitTreeNode(ICommitTreeNode node) {
			this.node = node;
		}

		@Override
		public CommitTreeRevision getRevision() {
			// unrenameBranch resolves to the enclosing facade's method and so uses its handler.
			return unrenameBranch(node.getRevision());
		}

		@Override
		public long getOriginalTimestamp() {
			return node.getOriginalTimestamp();
		}

		@Override
		public List<CommitTreeRevision> getParentRevisions() {
			return unrenameBranch(node.getParentRevisions());
		}

		@Override
		public List<ICommitTreeNode> getNonEmptyParents(Predicate<CommitTreeNode> isSchedulableFilter, ILogger logger) {
			// Parents are wrapped as well, so walking up the tree keeps yielding original names.
			return CollectionUtils.map(node.getNonEmptyParents(isSchedulableFilter, logger),
					node -> new BranchRenamingCommitTreeNode(node));
		}

		@Override
		public OptionalLong getAdjustedTimestamp() {
			// Timestamps and state contain no branch names and pass through unchanged.
			return node.getAdjustedTimestamp();
		}

		@Override
		public ECommitTreeNodeState getState() {
			return node.getState();
		}

		@Override
		public String toString() {
			return node.toString();
		}
	}
}
