package org.solmerio.engine.index.repository.committree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A tree of repository commits (nodes) in the analyzed repository and their
 * dependencies by means of parent edges. Each node carries a processing state
 * and, once adjusted, an adjusted commit descriptor.
 */
public class CommitTree implements IChangeRetrieverCommitTree, Serializable {

	/** Version ID. */
	private static final long serialVersionUID = 1;

	/**
	 * The name of the default branch. This can be null if this information has
	 * not been determined yet.
	 */
	private String defaultBranchName;

	/** The actual nodes of this repository. */
	private Map<CommitTreeRevision, CommitTreeNode> nodes = new HashMap<>();

	/** Mapping of branch names to their latest known revisions in the tree. */
	private Map<String, String> latestContainedRevisionByBranch = new HashMap<>();

	/**
	 * The commits belonging to nodes in the tree by their adjusted timestamps. See
	 * {@link CommitTreeNode#getAdjustedTimestamp()}.
	 */
	private Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit = new HashMap<>();

	/**
	 * The point in time (in ms) that the repository branches were last expanded.
	 */
	private long lastExpandedTimestampInMs = 0;

	/**
	 * The index in which this tree is stored. It is not written during
	 * serialization and has to be set again after deserialization.
	 */
	private CommitTreeIndex commitTreeIndex;

	/** The branch names of live branches. */
	private Set<String> liveBranchNames = new HashSet<>();

	/**
	 * Creates an empty tree stored in the given index.
	 * 
	 * @see #initAfterDeserialization(CommitTreeIndex)
	 */
	/* package */ CommitTree(CommitTreeIndex commitTreeIndex) {
		initAfterDeserialization(commitTreeIndex);
	}

	/** Sets the index the tree is stored in, e.g. after deserialization. */
	/* package */ void initAfterDeserialization(CommitTreeIndex commitTreeIndex) {
		this.commitTreeIndex = commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return nodes.get(revision) != null;
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** {@inheritDoc} */
	@Override
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		return CollectionUtils.asUnmodifiable(liveBranchNames);
	}

	/** {@inheritDoc} */
	@Override
	public void setLiveBranchNames(Collection<String> branchNames) {
		liveBranchNames.clear();
		liveBranchNames.addAll(branchNames);
	}

	/**
	 * Finds an already scheduled node by its adjusted commit descriptor.
	 * 
	 * @param commit The adjusted information to be searched for.
	 * 
	 * @param logger The logger to use.
	 * 
	 * @throws RepositoryNeedsRollbackException If the node was not found.
	 */
	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, ILogger logger)
			throws RepositoryNeedsRollbackException {

		CommitTreeNode node = nodesByAdjustedCommit.get(commit);
		if (node != null && node.getState() == ECommitTreeNodeState.SCHEDULED) {
			return node;
		}

		String error;
		if (node == null) {
			error = "Did not find scheduled revision for commit " + commit + " and also no dangling node!";
		} else {
			error = "Did not find scheduled revision for commit " + commit + ", but found node in state "
					+ node.getState();
		}

		logger.error(error);
		Map<String, Long> rollbackTo = new HashMap<>();
		// Rolling back to one millisecond before the commit drops that commit on its branch, so it
		// can be recomputed.
		rollbackTo.put(commit.getBranchName(), commit.getTimestamp() - 1);

		throw new RepositoryNeedsRollbackException(error + ". Rollback to " + commit, rollbackTo);
	}

	/**
	 * Returns the first unprocessed node that is schedulable, or null if there is
	 * none.
	 */
	@Override
	public CommitTreeNode getNextSchedulableNode(Predicate<CommitTreeNode> isSchedulableFilter) {
		// HashMap order decides which schedulable node comes first, so the choice is not stable
		// across runs.
		for (CommitTreeNode node : nodes.values()) {
			if (node.getState() == ECommitTreeNodeState.UNPROCESSED && node.isSchedulable(isSchedulableFilter)) {
				return node;
			}
		}
		return null;
	}

	/** True iff the commit tree contains an already scheduled node. */
	@Override
	public boolean hasScheduledNodes() {
		return nodes.values().stream().anyMatch(node -> node.getState() == ECommitTreeNodeState.SCHEDULED);
	}

	/** True iff the commit tree contains a schedulable node. */
	@Override
	public boolean hasSchedulableNodes(Predicate<CommitTreeNode> isSchedulableFilter) {
		return getNextSchedulableNode(isSchedulableFilter) != null;
	}

	/**
	 * Extracts all currently schedulable commits. The nodes of those commits are
	 * put into the {@link ECommitTreeNodeState#SCHEDULED} state.
	 * 
	 * <p>
	 * Furthermore, this generates the list of commits to be pre-announced.
	 * </p>
	 *
	 * @param schedulingCommitModifier A function mapping the adjusted descriptors
	 *                                 before they are added to the result lists.
	 * @param schedulableCommits       The list of schedulable commits to be
	 *                                 scheduled. This method can be invoked with
	 *                                 a null-value, so only the scheduling
	 *                                 announcements will be updated.
	 * @param schedulingAnnouncements  The list of commits that are not schedulable
	 *                                 yet, but can be pre-announced.
	 */
	@Override
	public void extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier,
			List<CommitDescriptor> schedulableCommits, List<CommitDescriptor> schedulingAnnouncements,
			ILogger logger) {

		for (CommitTreeNode node : nodes.values()) {
			if (node.getState() != ECommitTreeNodeState.UNPROCESSED) {
				// filter nodes that are already scheduled or processed
				continue;
			}

			if (node.isSchedulable(isSchedulableFilter)) {

				// Without a list of schedulable commits, only the
				// scheduling-announcements are created
				if (schedulableCommits != null) {
					node.setState(ECommitTreeNodeState.SCHEDULED);
					List<CommitTreeNode> parents = node.getNonEmptyParents(isSchedulableFilter, logger);
					ParentedCommitDescriptor parentedDescriptor = new ParentedCommitDescriptor(
							node.getAdjustedCommitDescriptor(),
							CollectionUtils.map(parents, CommitTreeNode::getAdjustedCommitDescriptor));
					schedulableCommits.add(schedulingCommitModifier.apply(parentedDescriptor));
				}
				continue;
			}

			if (node.isPreAnnounceable(isSchedulableFilter)) {
				// This node can not be scheduled, but it can be pre-announced
				schedulingAnnouncements.add(schedulingCommitModifier.apply(node.getAdjustedCommitDescriptor()));
			}
		}
	}

	/** Persist the commit tree. */
	@Override
	public void persist() throws StorageException {
		commitTreeIndex.storeTree(this);
	}

	/** Returns all known distinct branch names. */
	public Set<String> getKnownBranchNames() {
		return new HashSet<>(CollectionUtils.map(nodes.values(), CommitTreeNode::getBranchName));
	}

	/** Returns all nodes of the commit tree. */
	@Override
	public List<CommitTreeNode> getAllNodes() {
		return new ArrayList<>(nodes.values());
	}

	/** {@inheritDoc} */
	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		return getAllNodes();
	}

	/**
	 * Adds a new node to the commit tree.
	 * 
	 * @param revision      The revision itself.
	 * @param timestamp     The originally queried timestamp of that revision.
	 * @param parentRevisions The revisions of the declared parent commits. May be
	 *                      empty.
	 * @param errorHandler  A handler to accept errors when mismatches are found. This will
	 *                      avoid aborting the analysis, if expected assumptions
	 *                      are not strict. This handler will be called for
	 *                      unexpected parents.
	 * @param injectedParent
	 *            An optional remote parent that is set on the new node.
	 */
	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent) {

		// A duplicate is only reported; the new node then replaces the old one in the map.
		if (nodes.containsKey(revision)) {
			errorHandler.accept("Adding node already added: " + revision);
		}

		CommitTreeNode node = new CommitTreeNode(revision, timestamp);

		for (CommitTreeRevision parentRevision : parentRevisions) {
			CommitTreeNode parent = nodes.get(parentRevision);
			if (parent == null) {
				errorHandler.accept("Passed in unknown parent revision " + parentRevision);
			} else {
				node.addParent(parent);
			}
		}

		if (injectedParent != null) {
			node.setInjectedParent(injectedParent);
		}

		// Init adjustment stuff
		node.adopt(this);

		CommitTreeRevision nodeRevision = node.getRevision();
		nodes.put(nodeRevision, node);

		// Update aggregated stuff
		String branchName = nodeRevision.getBranchName();

		// Commits are expected to be added in order per branch, each new one naming the previous
		// latest as parent; otherwise a warning is reported, but the node is still added and
		// becomes the latest.
		String latestRevision = latestContainedRevisionByBranch.get(branchName);
		if (latestRevision != null
				&& !node.getParentRevisions().contains(new CommitTreeRevision(latestRevision, branchName))) {

			// Add warning only if the parent does not contain the latest
			CommitTreeRevision latest = new CommitTreeRevision(latestRevision, branchName);
			String message = buildBranchConsistencyWarningMessage(node, latest);
			errorHandler.accept(message);
		}
		latestContainedRevisionByBranch.put(branchName, nodeRevision.getRevision());
	}

	private static String buildBranchConsistencyWarningMessage(CommitTreeNode node,
			CommitTreeRevision latestRevision) {
		return "Added revision " + node.getRevision() + " should reference latest revision " + latestRevision
				+ " but does only reference " + node.getParentRevisions() + "!";
	}

	/**
	 * Returns the node of the current latest revision for the given branch. If no
	 * revision is contained, this returns null.
	 */
	private CommitTreeNode resolveLatestNodeForBranch(String branchName) {
		String revision = latestContainedRevisionByBranch.get(branchName);
		if (revision == null) {
			return null;
		}

		return nodes.get(new CommitTreeRevision(revision, branchName));
	}

	/** {@inheritDoc} */
	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		return nodesByAdjustedCommit.get(new CommitDescriptor(branchName, timestamp));
	}

	/** Registers the node under its current adjusted commit descriptor. */
	/* package */ void updateAdjustment(CommitTreeNode node) {
		nodesByAdjustedCommit.put(node.getAdjustedCommitDescriptor(), node);
	}

	/** {@inheritDoc} */
	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		return nodes.get(commitTreeRevision);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableMap<String, String> getLatestContainedRevisionByBranch() {
		return CollectionUtils.asUnmodifiable(latestContainedRevisionByBranch);
	}

	/**
	 * Rolls back the current state of the commit tree. This drops all nodes
	 * without adjusted timestamp and all nodes whose adjusted timestamp is newer
	 * than the rollback timestamp of their branch.
	 * 
	 * @param timestampByBranch The mapping of branch names to rollback timestamps.
	 * 
	 */
	/* package */ void performRollback(Map<String, Long> timestampByBranch) {
		if (timestampByBranch.isEmpty()) {
			return;
		}

		// With one entry this is the only branch; with several, the pick is arbitrary and only
		// used for the precommit check.
		String rollbackBranchName = CollectionUtils.getAny(timestampByBranch.keySet());

		if (timestampByBranch.size() == 1 && PreCommitUtils.isPrecommitBranch(rollbackBranchName)) {

			// for precommit, this is not a rollback, but a discard
			applyPrecommitRollback(rollbackBranchName);
			return;
		}

		Set<CommitTreeRevision> deletedRevisions = new HashSet<>();

		for (CommitTreeNode node : nodes.values()) {
			String branchName = node.getRevision().getBranchName();
			Long deletionTimestamp = timestampByBranch.get(branchName);

			if (containedInRollbackDeletion(node, deletionTimestamp, deletedRevisions)) {
				deletedRevisions.add(node.getRevision());
			}
		}

		// A node is kept only if none of its parents is deleted; since iteration order is
		// arbitrary, the check in containedInRollbackDeletion sees only parents deleted earlier in
		// this loop.
		nodes.keySet().removeAll(deletedRevisions);
		// Resetting forces the next expansion to run again rather than being skipped as recent.
		lastExpandedTimestampInMs = 0;

		rebuildDerivedDataStructures();
	}

	/**
	 * Applies a rollback where all nodes for the given precommit branch name are
	 * discarded.
	 */
	private void applyPrecommitRollback(String rollbackBranchName) {
		nodes.keySet().removeIf(revision -> revision.getBranchName().equals(rollbackBranchName));
		latestContainedRevisionByBranch.remove(rollbackBranchName);
		nodesByAdjustedCommit.keySet().removeIf(commit -> commit.getBranchName().equals(rollbackBranchName));
	}

	/**
	 * Identifies nodes that are contained in a rolled back revision.
	 * 
	 * A node is part of the rollback if it has no adjusted timestamp or if its
	 * adjusted timestamp is newer than the rollback timestamp. A node that is kept
	 * is asserted to have no deleted parents.
	 */
	private static boolean containedInRollbackDeletion(CommitTreeNode node, Long deletionTimestamp,
			Set<CommitTreeRevision> deletedRevisions) {

		// Nodes never adjusted are recomputed from scratch after any rollback, even on branches
		// missing from the map.
		if (!node.getAdjustedTimestamp().isPresent()) {
			// nodes without adjusted timestamp are always dropped
			return true;
		}

		// A branch without rollback timestamp keeps all its adjusted nodes.
		if (deletionTimestamp != null && node.getAdjustedTimestamp().getAsLong() > deletionTimestamp) {
			// trivial
			return true;
		}

		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			CCSMAssert.isFalse(deletedRevisions.contains(parentRevision),
					"Non-deleted node is not expected to have deleted parents!");
		}
		return false;
	}

	/**
	 * Resolves the latest revision of a certain branch whose original timestamp is
	 * not after the given timestamp.
	 * 
	 * @see #resolveLatestNodeForBranch(String)
	 */
	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		final CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode == null) {
			return Optional.empty();
		}

		// If the latest node is old enough, no older node can be newer, so the full scan is
		// skipped; this holds only if the latest node has the highest original timestamp.
		if (latestNode.getOriginalTimestamp() <= timestamp) {
			// optimized path
			return Optional.of(latestNode.getRevision().getRevision());
		}

		// Fall back to scanning all nodes of the branch
		return getAllNodes().stream()
				.filter(node -> node.getBranchName().equals(branchName)
						&& node.getOriginalTimestamp() <= timestamp)
				.max(Comparator.comparing(CommitTreeNode::getOriginalTimestamp))
				.map(node -> node.getRevision().getRevision());
	}

	/**
	 * Checks if a {@link CommitTreeNode} with the given {@link CommitDescriptor} is
	 * in state {@link ECommitTreeNodeState#SCHEDULED}. If the node is not found,
	 * this method returns false.
	 */
	public boolean hasScheduledAdjustedCommit(CommitDescriptor adjustedCommit) {
		CommitTreeNode node = nodesByAdjustedCommit.get(adjustedCommit);
		return node != null && node.getState() == ECommitTreeNodeState.SCHEDULED;
	}

	/**
	 * We compress the commit tree, by assigning IDs to branches and revisions and
	 * then only storing IDs followed by the respective information.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeBoolean(defaultBranchName != null);
		if (defaultBranchName != null) {
			out.writeUTF(defaultBranchName);
		}

		Map<String, Integer> branchToIndex = writeBranchNames(out);

		// Node order fixes the indices that parent references and readObject use; the list is
		// built once so both loops see the same order.
		List<CommitTreeNode> allNodes = new ArrayList<>(nodes.values());
		Map<CommitTreeRevision, Integer> revisionToIndex = new HashMap<>();
		out.writeInt(allNodes.size());

		for (int i = 0; i < allNodes.size(); i++) {
			CommitTreeNode node = allNodes.get(i);
			revisionToIndex.put(node.getRevision(), i);

			out.writeInt(branchToIndex.get(node.getRevision().getBranchName()));
			out.writeUTF(node.getRevision().getRevision());
			out.writeByte(node.getState().ordinal());
			out.writeLong(node.getOriginalTimestamp());
			// -1 marks a missing adjusted timestamp; readObject maps -1 back to "absent", so a
			// real adjusted timestamp of -1 cannot be told apart from none.
			out.writeLong(node.getAdjustedTimestamp().orElse(-1));
			out.writeObject(node.getInjectedParent());
		}

		for (CommitTreeNode node : allNodes) {
			// The count comes from getParentRevisions while the entries come from getParents;
			// readObject reads exactly this count of indices, so both must have the same size.
			out.writeInt(node.getParentRevisions().size());
			for (CommitTreeNode parent : node.getParents()) {
				CommitTreeRevision parentRevision = parent.getRevision();
				// A parent outside the tree has no index here and unboxing the null lookup fails.
				out.writeInt(revisionToIndex.get(parentRevision));
			}
		}

		out.writeInt(liveBranchNames.size());
		// Live branches are sorted so the same set serializes to the same bytes.
		for (String liveBranchName : CollectionUtils.sort(liveBranchNames)) {
			out.writeInt(branchToIndex.get(liveBranchName));
		}

		// written last; reading checks whether it is present
		out.writeLong(lastExpandedTimestampInMs);
	}

	/** Writes the branch names and returns their index mapping. */
	private Map<String, Integer> writeBranchNames(ObjectOutputStream out) throws IOException {
		List<String> branchNames = new ArrayList<>(CollectionUtils
				.unionSet(getKnownBranchNames(), liveBranchNames));
		Map<String, Integer> branchToIndex = new HashMap<>();

		for (int i = 0; i < branchNames.size(); i++) {
			branchToIndex.put(branchNames.get(i), i);
		}

		out.writeInt(branchNames.size());
		for (String branchName : branchNames) {
			out.writeUTF(branchName);
		}
		return branchToIndex;
	}

	/** Deserializes the tree information */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		if (in.readBoolean()) {
			defaultBranchName = in.readUTF();
		}

		List<String> branchNames = new ArrayList<>();
		int branchCount = in.readInt();
		for (int i = 0; i < branchCount; i++) {
			branchNames.add(in.readUTF());
		}

		nodesByAdjustedCommit = new HashMap<>();
		List<CommitTreeNode> allNodes = readNodes(in, branchNames);

		nodes = new HashMap<>();
		for (CommitTreeNode node : allNodes) {
			int parentCount = in.readInt();
			for (int i = 0; i < parentCount; i++) {
				node.addParent(allNodes.get(in.readInt()));
			}
			nodes.put(node.getRevision(), node);
		}

		liveBranchNames = new HashSet<>();
		int liveBranchCount = in.readInt();
		for (int i = 0; i < liveBranchCount; i++) {
			liveBranchNames.add(branchNames.get(in.readInt()));
		}

		// The timestamp is optional in the stream so trees written without it still load; they
		// keep the initial value 0, which counts as not recently expanded.
		if (in.available() >= 8) {
			// in.available() returns > 0 if there is more bytes to read
			lastExpandedTimestampInMs = in.readLong();
		}

		// The adjusted-commit lookup and the latest revision per branch are not in the stream and
		// are rebuilt from the nodes.
		rebuildDerivedDataStructures();
	}

	/** Reads all nodes from the stream. */
	private List<CommitTreeNode> readNodes(ObjectInputStream in, List<String> branchNames)
			throws IOException, ClassNotFoundException {

		List<CommitTreeNode> allNodes = new ArrayList<>();
		int nodeCount = in.readInt();
		for (int i = 0; i < nodeCount; i++) {
			String branchName = branchNames.get(in.readInt());
			String revision = in.readUTF();
			// The state is stored as its ordinal, so reordering or inserting enum constants
			// changes the meaning of stored trees.
			ECommitTreeNodeState state = ECommitTreeNodeState.values()[in.readByte()];
			long originalTimestamp = in.readLong();
			long adjustedTimestamp = in.readLong();
			CommitDescriptor injectedParent = (CommitDescriptor) in.readObject();

			CommitTreeNode node = new CommitTreeNode(
					new CommitTreeRevision(revision, branchName),
					originalTimestamp);
			allNodes.add(node);
			node.adopt(this);

			if (adjustedTimestamp != -1) {
				node.setAdjustedTimestamp(adjustedTimestamp);
			}
			if (injectedParent != null) {
				node.setInjectedParent(injectedParent);
			}
			// this overwrites the state that might have had an influence during the
			// adoption.
			node.setState(state);
		}
		return allNodes;
	}

	/** Rebuilds all datastructures that we only want to have stored once. */
	private void rebuildDerivedDataStructures() {
		// Only nodes with an adjusted timestamp can be looked up by adjusted commit.
		nodesByAdjustedCommit = new HashMap<>();
		for (CommitTreeNode node : nodes.values()) {
			if (node.getAdjustedTimestamp().isPresent()) {
				nodesByAdjustedCommit.put(node.getAdjustedCommitDescriptor(), node);
			}
		}

		Map<String, CommitTreeNode> latestContainedNodeByBranch = nodes.values().stream()
				.collect(
						Collectors.toMap(
								CommitTreeNode::getBranchName,
								node -> node,
								(node1, node2) -> {
									// On equal original timestamps the node met first in map
									// iteration is kept, which is not a stable choice.
									if (node1.getOriginalTimestamp() < node2.getOriginalTimestamp()) {
										return node2;
									}
									return node1;
								}
						));

		latestContainedRevisionByBranch = new HashMap<>();
		latestContainedNodeByBranch.forEach(
				(branch, node) -> latestContainedRevisionByBranch.put(branch, node.getRevision().getRevision()));
	}

	/** {@inheritDoc} */
	@Override
	public void setLastExpanded(long expansionTimestamp) {
		lastExpandedTimestampInMs = expansionTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public void resetLastExpandedTimestamp() {
		lastExpandedTimestampInMs = 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean wasRecentlyExpanded() {
		// The tree counts as recently expanded for 60000 ms (one minute) after setLastExpanded;
		// after a reset to 0 this is false.
		return System.currentTimeMillis() - lastExpandedTimestampInMs < 60000;
	}
}
