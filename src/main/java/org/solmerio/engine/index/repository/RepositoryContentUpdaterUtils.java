package org.solmerio.engine.index.repository;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.ProjectModuleTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for updating repository content.
 */
public class RepositoryContentUpdaterUtils {

	/**
	 * Determines the required additional nodes to be scanned in order to get
	 * the full content delta for the given currentNode.
	 *
	 * @param startCommit
	 *            The node which is first checked whether it has to be updated.
	 * @param currentNode
	 *            The first scanned non empty child.
	 * @param commitDescriptorIndex
	 *            Used to retrieve the first parent of the given first checked
	 *            commit.
	 * @param skipEmptyParents
	 *            Determines whether only non-empty parents shall be followed.
	 * @param isSchedulableFilter
	 *            Determines if a given commit is schedulable or not. Only used
	 *            when skipping empty parents.
	 *
	 * @return The required nodes to be scanned in order to get the full content
	 *         delta for the current scan.
	 */
	public static List<ICommitTreeNode> determineRequiredAdditionalNodesToBeScanned(
			ParentedCommitDescriptor startCommit, ICommitTreeNode currentNode,
			BranchRenamingCommitTreeFacade branchRenamingCommitTree,
			CommitDescriptorIndex commitDescriptorIndex, boolean skipEmptyParents,
			Predicate<CommitTreeNode> isSchedulableFilter, ILogger logger)
			throws StorageException {
		List<ICommitTreeNode> requiredNodes = new ArrayList<>();

		// The descriptor chain follows the already scanned history from the index, while
		// parentNode walks the commit tree. The loops below advance both until they meet.
		CommitDescriptor parentCommitDescriptor = startCommit
				.getFirstParentCommit();

		ICommitTreeNode parentNode = loadFirstParentNode(currentNode,
				branchRenamingCommitTree, skipEmptyParents, isSchedulableFilter,
				logger);
		// The walk ends when either chain runs out or both point to the same commit. Nodes are
		// collected from newest to oldest.
		while (parentCommitDescriptor != null && parentNode != null) {

			// Tree branch names are renamed first, so they compare equal to the branch names
			// stored in commit descriptors.
			String parentBranchName = branchRenamingCommitTree
					.renameBranch(parentNode.getRevision().getBranchName());

			// A match needs both the same branch and the same timestamp. A node with an equal
			// timestamp on another branch still counts as unscanned.
			if (parentCommitDescriptor.getBranchName().equals(parentBranchName)
					&& parentCommitDescriptor.getTimestamp() == parentNode
							.getAdjustedTimestamp().getAsLong()) {
				// we found the last scanned commit
				break;
			}

			// The parent node is older than the parent commit, so continue with
			// the first parent of that commit.
			if (parentNode.getAdjustedTimestamp().getAsLong() < parentCommitDescriptor
					.getTimestamp()) {
				// Only the descriptor moves back here; the same tree node is compared again with
				// the older descriptor.
				parentCommitDescriptor = commitDescriptorIndex
						.getCommit(parentCommitDescriptor).getFirstParentCommit();

				continue;
			}

			// This node is newer than the last scanned commit, so its changes belong to the delta.
			requiredNodes.add(parentNode);
			parentNode = loadFirstParentNode(parentNode, branchRenamingCommitTree,
					skipEmptyParents, isSchedulableFilter, logger);
		}

		// Skipped nodes directly behind the meeting point are added as well, so that their changes
		// are not lost.
		while (parentNode != null
				&& parentNode.getState() == ECommitTreeNodeState.SKIPPED) {
			requiredNodes.add(parentNode);
			parentNode = loadFirstParentNode(parentNode, branchRenamingCommitTree,
					skipEmptyParents, isSchedulableFilter, logger);
		}

		return requiredNodes;
	}

	/**
	 * Loads the first parent of the given node, either the first non-empty
	 * parent or the first parent revision.
	 */
	private static ICommitTreeNode loadFirstParentNode(
			ICommitTreeNode treeNode, ICommitTree commitTree,
			boolean skipEmptyParents,
			Predicate<CommitTreeNode> isSchedulableFilter, ILogger logger) {
		// Only the first non-empty parent is followed, so merges are traversed along one line
		// only.
		if (skipEmptyParents) {
			List<? extends ICommitTreeNode> parents = treeNode
					.getNonEmptyParents(isSchedulableFilter, logger);

			if (parents.isEmpty()) {
				return null;
			}

			return parents.get(0);
		}

		// A root commit has no parent revisions, which ends the walk.
		if (treeNode.getParentRevisions().isEmpty()) {
			return null;
		}

		return commitTree.getNodeByRevision(treeNode.getParentRevisions().get(0));
	}

	/**
	 * Decodes the given content to a {@link String} using the given encoding.
	 * Additionally replaces all line breaks, e.g. "\r\n" or "\r", with "\n".
	 *
	 * @param content
	 *            The raw content of a resource.
	 * @param encoding
	 *            The encoding of the content.
	 * @return String containing the content with unified line breaks.
	 * @throws AssertionError
	 *             Thrown when the encoding is not supported.
	 */
	public static String getTextContent(byte[] content, Charset encoding)
			throws AssertionError {
		String result = StringUtils.bytesToString(content, encoding);
		// Later deletion offsets refer to this normalized text, so "\r\n" counts as one character
		// here.
		return StringUtils.replaceLineBreaks(result, "\n");
	}

	/**
	 * Determines the additional {@link TokenElementDetailBase}s which have to be
	 * added to the given uniformPath.
	 */
	public static List<TokenElementDetailBase> determineDetails(String uniformPath, boolean hiddenElementConnector) {
		List<TokenElementDetailBase> details = new ArrayList<>();
		// The hidden detail is added first, before the project-module detail.
		if (hiddenElementConnector) {
			details.add(new HiddenTokenElementDetail());
		}

		if (DependencyAnalysisFactory.isProjectModule(uniformPath)) {
			details.add(new ProjectModuleTokenElementDetail());
		}

		return details;
	}

	/**
	 * Returns the commit message with a prefix if hidden element connections are
	 * enabled.
	 */
	public static String getPrefixedCommitMessage(String commitMessage, boolean hiddenElementConnector) {
		// The prefix is added only when hidden element connections are enabled; otherwise the
		// message is returned unchanged.
		return hiddenElementConnector ? "[Hidden Import] " + commitMessage : commitMessage;
	}

	/**
	 * @return The {@link CommitTreeRevision} of the given change entry.
	 */
	public static CommitTreeRevision createCommitTreeRevision(RepositoryChangeEntry changeEntry) {
		return new CommitTreeRevision(changeEntry.getRevision(),
				changeEntry.getCommit().getBranchName());
	}

	/**
	 * @return A filtered version of the given list of {@link RepositoryChangeEntry}s.
	 *         The result includes only entries that do not have the
	 *         {@link ERepositoryChangeType#DELETE} and match the configured
	 *         includes.
	 */
	public static List<RepositoryChangeEntry> filterModifiedEntries(List<RepositoryChangeEntry> entries, IRepositoryConnection repositoryConnection) {
		return CollectionUtils.filter(entries, entry -> {
			// A null entry in the list fails this assertion instead of being silently dropped.
			CCSMAssert.isNotNull(entry, "Change entry may not be null!");
			// An entry is kept only if it is included by the connection and is not a deletion.
			return repositoryConnection.isIncluded(entry.getRepositoryPath()) && entry.getChangeType() != ERepositoryChangeType.DELETE;
		});
	}

}
