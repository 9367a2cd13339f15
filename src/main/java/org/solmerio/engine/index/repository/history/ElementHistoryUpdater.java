/*
 * Records how each repository path changed in one commit and writes the results to the element
 * history index. It reads the change entries named by the change delta. Edits are recorded at
 * once, while added and deleted paths are collected into sets. The matchers then try to link each
 * added path to an earlier path, in a fixed order. Added paths that no matcher claims are recorded
 * as plain ADD entries, and every deleted path gets a DELETE entry. The framework supplies all
 * inputs through the annotated fields and the two setters before process runs, and the whole
 * result is written in one setValues call.
 */
package org.solmerio.engine.index.repository.history;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.index.repository.history.match.CloneBasedElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.IElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.NameBasedElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.RepositoryBasedElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Builds {@link ElementHistoryIndex}.
 */
@ASolmeRioProcessor
public class ElementHistoryUpdater extends SolmeRioProcessorBase {

	/** The commit descriptor. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Reference to the index. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index", description = "The index used for storing the element history.")
	public ElementHistoryIndex elementHistoryIndex;

	/** Reference to the index with the path names. */
	@ASolmeRioFieldParameter(parameter = "paths-by-name", attribute = "r-index", description = "Reference to the path index.")
	public PathByNameIndex pathIndex;

	/** Reference to the index with the clone chunks. */
	private CloneChunkByPathIndex byPathIndexHead;

	/** A previous version of the index without the current commit included. */
	private CloneChunkByPathIndex byPathIndexParent;

	/** Refer to a clone chunk hash index */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-hash", attribute = "r-prev-index", description = "the by hash index.")
	public CloneChunkByHashIndex byHashIndexParent;

	/** Change index. */
	private ProjectRepositoryChangeIndex changeIndex;

	/** Key deltas for the change index. */
	private KeyDelta changeDelta;

	/** Sets the source for the clones. */
	@ASolmeRioParameter(name = "clone-chunks-by-path", minOccurrences = 1, maxOccurrences = 1, description = "The index providing the clone chunk information.")
	public void setCloneChunkIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") CloneChunkByPathIndex byPathIndexHead,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index at previous timestamp.") CloneChunkByPathIndex byPathIndexParent) {
		// The head index supplies chunks of the added paths to the name-based and clone-based
		// matchers. The parent index is used only by the name-based matcher to read chunks of the
		// candidate origin paths.
		this.byPathIndexHead = byPathIndexHead;
		this.byPathIndexParent = byPathIndexParent;
	}

	/** Sets the source for the repository changes. */
	@ASolmeRioParameter(name = "project-repositorychanges", minOccurrences = 1, maxOccurrences = 1, description = "Sets the source for the repository changes.")
	public void setRepositoryChangesInput(
			@ASolmeRioAttribute(name = "r-index", description = "The index used for the repository changes.") ProjectRepositoryChangeIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta of the changes in the content store.") KeyDelta delta) {
		// The delta serves two purposes: it selects which change entries getChangeEntries reads,
		// and it is handed to the repository-based matcher.
		changeIndex = index;
		changeDelta = delta;
	}

	/** List of applied matchers. */
	private final List<IElementHistoryMatcher> matchers = new ArrayList<IElementHistoryMatcher>();

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// only update if there were repository changes
		List<RepositoryChangeEntry> changeEntries = getChangeEntries();
		// With no change entries, nothing is written and no matchers are created.
		if (changeEntries.isEmpty()) {
			return null;
		}

		// 1. primary: use the repository-based history matcher
		// 2. secondary: use the name-based history matcher
		// 3. tertiary: use the clone-based matcher to match the rest
		matchers.add(new RepositoryBasedElementHistoryMatcher(changeIndex,
				changeDelta, commit));
		// The name-based and clone-based matchers are created only for a parented commit that has
		// a first parent. For a root commit, or for a commit without parent information, only the
		// repository-based matcher runs, so its unmatched additions end up as plain ADD entries.
		if (commit instanceof ParentedCommitDescriptor) {
			ParentedCommitDescriptor parentedCommit = (ParentedCommitDescriptor) commit;
			if (parentedCommit.getFirstParentCommit() != null) {
				matchers.add(new NameBasedElementHistoryMatcher(pathIndex,
						byPathIndexHead, byPathIndexParent, parentedCommit));
				matchers.add(new CloneBasedElementHistoryMatcher(
						byPathIndexHead, byHashIndexParent, parentedCommit));
			}
		}

		// The sets merge duplicate paths. The pair list keeps insertion order and can hold several
		// entries for the same path.
		Set<String> addedPaths = new HashSet<String>();
		Set<String> deletedPaths = new HashSet<String>();
		PairList<String, ElementHistoryEntry> values = new PairList<String, ElementHistoryEntry>();
		extractAddedAndDeletedPaths(addedPaths, deletedPaths, changeEntries,
				values);
		// This must run after extraction, because the heuristics work on the sets that extraction
		// fills.
		applyHistoryMatchingHeuristics(addedPaths, deletedPaths, values);

		elementHistoryIndex.setValues(values);

		return null;
	}

	/** Extracts the {@link RepositoryChangeEntry}s for the commit. */
	private List<RepositoryChangeEntry> getChangeEntries()
			throws StorageException {
		// Keys of added, changed and deleted content are all turned into path-and-revision
		// strings, so that a single index lookup covers every change of the commit.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta
						.getAddedOrChangedKeysAsStrings());
		pathAndRevisions.addAll(RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta
						.getDeletedKeysAsStrings()));
		return changeIndex.getEntries(pathAndRevisions, false);
	}

	/** Extracts added and deleted paths. */
	private void extractAddedAndDeletedPaths(Set<String> addedPaths,
			Set<String> deletedPaths, List<RepositoryChangeEntry> changeEntries,
			PairList<String, ElementHistoryEntry> values)
			throws SolmeRioException {

		List<String> changedPaths = CollectionUtils.map(changeEntries,
				RepositoryChangeEntry::getRepositoryPath);
		// The result is read by position, so entry i must belong to change entry i.
		List<ElementHistoryEntry> lastEntries = elementHistoryIndex.getValues(
				changedPaths);

		// For merge commits, the consistency checks below log nothing.
		boolean mergeCommit = isMergeCommit(commit);

		for (int i = 0; i < changeEntries.size(); i++) {
			RepositoryChangeEntry changeEntry = changeEntries.get(i);
			String path = changeEntry.getRepositoryPath();

			// lastEntry might be null for a newly created path
			ElementHistoryEntry historyEntry = lastEntries.get(i);
			ERepositoryChangeType lastChange = null;
			if (historyEntry != null) {
				lastChange = historyEntry.getChangeType();
			}

			ERepositoryChangeType change = changeEntry.getChangeType();
			switch (change) {
			// An ADD that follows an ADD or an EDIT is only a warning. No entry is made here,
			// because the matchers decide later whether the path continues an older one.
			case ADD:
				if (!mergeCommit && (ERepositoryChangeType.ADD == lastChange
						|| ERepositoryChangeType.EDIT == lastChange)) {
					logUnexpectedChangeTypeError(ELogLevel.WARN, path,
							lastChange, change);
				}
				addedPaths.add(path);
				break;
			// A DELETE of an unseen or already deleted path is logged as an error. The path stays
			// available to the matchers as an origin and still receives a DELETE entry at the end.
			case DELETE:
				if (!mergeCommit && (lastChange == null
						|| lastChange == ERepositoryChangeType.DELETE)) {
					logUnexpectedChangeTypeError(ELogLevel.ERROR, path,
							lastChange, change);
				}
				deletedPaths.add(path);
				break;
			// Edits skip the matchers and are recorded directly against the current commit.
			case EDIT:
				values.add(changeEntry.getRepositoryPath(),
						new ElementHistoryEntry(changeEntry.getChangeType(),
								commit));
				if (!mergeCommit && (lastChange == null
						|| lastChange == ERepositoryChangeType.DELETE)) {
					logUnexpectedChangeTypeError(ELogLevel.ERROR, path,
							lastChange, change);
				}
				values.add(path, new ElementHistoryEntry(change, commit));
				break;
			// Any other change type aborts the whole processing before anything is written.
			default:
				throw new AssertionError(
						"RepositoryChangeEntry should not contain ORIGIN_CHANGE entries!");
			}
		}
	}

	/** Determine if the given commit is a merge commit. */
	private static boolean isMergeCommit(CommitDescriptor commit) {
		// Examples: a commit with two parents is a merge commit. A commit on "main" whose single
		// parent is on "feature" is a merge commit. A single parent on the same branch, no parents
		// at all, or a commit without parent information gives false.
		if (commit instanceof ParentedCommitDescriptor) {
			ParentedCommitDescriptor parentedCommitDescriptor = (ParentedCommitDescriptor) commit;
			if (parentedCommitDescriptor.getParentCommits().size() > 1) {
				return true;
			}
			if (!parentedCommitDescriptor.getParentCommits().isEmpty()) {
				return !commit.getBranchName()
						.equals(parentedCommitDescriptor.getParentCommits()
								.get(0).getBranchName());
			}
		}
		return false;
	}

	/** Log an error about an unexpected change. */
	private void logUnexpectedChangeTypeError(ELogLevel level, String path,
			ERepositoryChangeType lastChangeType,
			ERepositoryChangeType changeType) {
		// The messages read, for example, "Obtained DELETE after DELETE for a/B.java. Check for
		// potential overlap of repository connectors", or "Obtained EDIT for previously unseen
		// path a/B.java. Check for potential overlap of repository connectors".
		String message;
		if (lastChangeType != null) {
			message = "Obtained " + changeType + " after " + lastChangeType
					+ " for ";
		} else {
			message = "Obtained " + changeType + " for previously unseen path ";
		}

		getLogger().log(level, message + path
				+ ". Check for potential overlap of repository connectors");
	}

	/** Apply the matching heuristics. */
	private void applyHistoryMatchingHeuristics(Set<String> addedPaths,
			Set<String> deletedPaths,
			PairList<String, ElementHistoryEntry> values) throws SolmeRioException {

		// Matchers run in the order they were added: repository-based, then name-based, then
		// clone-based. Each matched added path is removed from the set, so later matchers see only
		// unmatched additions. Deleted paths are never removed, so one deleted path may serve as
		// the origin of several added paths.
		for (IElementHistoryMatcher matcher : matchers) {
			Map<String, ElementHistoryEntry> result = matcher
					.match(addedPaths, deletedPaths);

			for (Map.Entry<String, ElementHistoryEntry> entry : result.entrySet()) {
				values.add(entry.getKey(), entry.getValue());
				addedPaths.remove(entry.getKey());
			}
		}

		// Added paths that no matcher claimed are recorded as new elements.
		for (String added : addedPaths) {
			values.add(added,
					new ElementHistoryEntry(ERepositoryChangeType.ADD, commit));
		}

		// Every deleted path gets a DELETE entry, even when a matcher used it as an origin.
		for (String deleted : deletedPaths) {
			values.add(deleted, new ElementHistoryEntry(
					ERepositoryChangeType.DELETE, commit));
		}
	}
}
