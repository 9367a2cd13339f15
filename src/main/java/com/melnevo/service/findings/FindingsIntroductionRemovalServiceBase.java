package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.resource.compare.DiffInputDescription;
import com.melnevo.service.resource.compare.DiffInputLocation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Base class for services that determine where findings were introduced and removed. */
public abstract class FindingsIntroductionRemovalServiceBase extends ApiBase {

	/**
	 * Creation and removal info are resolved independently; each yields a diff (or null) plus a
	 * flag that is true when the file itself was not changed in the relevant commit.
	 */
	protected TrackedFindingWithDiffInfo createFindingWithDiffInfo(TrackedFinding finding) throws StorageException {
		return new TrackedFindingWithDiffInfo(finding, determineCreationInfo(finding), determineRemovalInfo(finding));
	}

	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding finding) throws StorageException {
		CommitDescriptor birthCommit = finding.getBirthCommit();
		HistoryAccessOption birthHistoryAccess = HistoryAccessOption.readTimestamp(birthCommit.getBranchName(),
				birthCommit.getTimestamp());
		// The finding is read as it was at its birth commit, so the location used below is the one
		// it had when it appeared, not its current one.
		TrackedFinding initialFinding = openProjectIndex(TrackedFindingsByIdIndex.class, birthHistoryAccess)
				.getValue(finding.getId());

		// A finding born at a commit must be present in the by-ID index read at that same
		// timestamp; a missing entry is treated as an inconsistency.
		CCSMAssert.isNotNull(initialFinding, "No corresponding initial finding found at birth commit " + birthCommit
				+ " for finding " + finding);

		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class, birthHistoryAccess);
		ElementHistoryEntry creationHistoryEntry = historyIndex
				.getValue(initialFinding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(creationHistoryEntry);
		return determineCreationInfo(initialFinding, birthCommit, creationHistoryEntry, historyIndex);
	}

	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding initialFinding,
			CommitDescriptor birthCommit, ElementHistoryEntry creationHistoryEntry,
			ElementHistoryIndex birthHistoryIndex) throws StorageException {
		// The file's last history entry predates the birth commit, so this commit did not touch
		// the file; the finding came from some other change and no diff exists.
		if (creationHistoryEntry.getTimestamp() < birthCommit.getTimestamp()) {
			return new Pair<>(null,  true);
		}

		if (creationHistoryEntry.getChangeType() == ERepositoryChangeType.ADD) {
			// Add - no creation diff - however "other change" makes no sense.
			return noDiff();
		}

		DiffInputLocation leftLocation;
		// For an origin change the left side is the origin path at the origin commit, but only if
		// isMove confirms the origin is gone; otherwise the entry is treated like an add.
		if (creationHistoryEntry.getChangeType() == ERepositoryChangeType.ORIGIN_CHANGE) {
			if (!isMove(creationHistoryEntry, birthHistoryIndex)) {
				// Type is "origin change", but the element was not
				// renamed/moved. We ignore this case.
				return noDiff();
			}
			// Rename / move - diff to origin
			leftLocation = new DiffInputLocation(creationHistoryEntry.getOriginPath(),
					creationHistoryEntry.getOriginCommit());
		} else {
			// Edit - diff to parent
			leftLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
					resolveParent(birthCommit));
		}

		// For the right location, we jump directly to the line of the
		// finding.
		int line = -1;
		// Only text-region locations carry a line; for other locations line stays -1 and the diff
		// opens without a jump target.
		if (initialFinding.getLocation() instanceof TextRegionLocation) {
			line = ((TextRegionLocation) initialFinding.getLocation()).getRawStartLine();
		}
		DiffInputLocation rightLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
				birthCommit, line);

		return new Pair<>(new DiffInputDescription(leftLocation, rightLocation), false);
	}

	private static Pair<DiffInputDescription, Boolean> noDiff() {
		return new Pair<>(null, false);
	}

	/** Checks if the element was moved. */
	private static boolean isMove(ElementHistoryEntry creationHistoryEntry, ElementHistoryIndex birthHistoryIndex)
			throws StorageException {
		// It is a move if the origin no longer exists at the birth commit.
		ElementHistoryEntry originEntry = birthHistoryIndex.getValue(creationHistoryEntry.getOriginPath());
		// A missing origin entry counts as a move, as does an origin whose latest change at the
		// birth commit is a delete; an origin that still exists means a copy.
		return originEntry == null || originEntry.getChangeType() == ERepositoryChangeType.DELETE;
	}

	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding) throws StorageException {
		// Alive findings have no death commit, so reading it below would not be meaningful.
		if (finding.isAlive()) {
			// We can skip the drill-down and "no diff" is the answer anyways.
			return noDiff();
		}
		CommitDescriptor deathCommit = finding.getDeathCommit();

		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(deathCommit.getBranchName(), deathCommit.getTimestamp()));
		ElementHistoryEntry removalHistoryEntry = historyIndex
				.getValue(finding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(removalHistoryEntry);
		return determineRemovalInfo(finding, deathCommit, removalHistoryEntry, historyIndex);
	}

	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding, CommitDescriptor deathCommit, ElementHistoryEntry removalHistoryEntry, ElementHistoryIndex historyIndex) throws StorageException {
		// Same rule as for creation: a history entry older than the death commit means the file
		// was untouched when the finding vanished.
		if (removalHistoryEntry.getTimestamp() < deathCommit.getTimestamp()) {
			return new Pair<>(null, true);
		}

		int line = -1;
		if (finding.getLocation() instanceof TextRegionLocation) {
			line = ((TextRegionLocation) finding.getLocation()).getRawStartLine();
		}
		// For the left location, we jump directly to the line of the
		// finding in the parent of the death commit.
		DiffInputLocation leftLocation = new DiffInputLocation(finding.getLocation().getUniformPath(),
				resolveParent(deathCommit), line);

		// An edit keeps the path, so the right side is the same file at the death commit; any
		// other change type (e.g. delete) falls through to the rename search.
		if (removalHistoryEntry.getChangeType() == ERepositoryChangeType.EDIT) {
			return new Pair<>(new DiffInputDescription(leftLocation,
					new DiffInputLocation(finding.getLocation().getUniformPath(), deathCommit)), false);
		}

		// Otherwise, we try to find the rename target.
		DiffInputLocation renameTarget = findRenameTarget(finding, deathCommit, historyIndex);
		if (renameTarget != null) {
			return new Pair<>(new DiffInputDescription(leftLocation, renameTarget), false);
		}

		// Otherwise, we have no diff.
		return noDiff();
	}

	private DiffInputLocation findRenameTarget(TrackedFinding finding, CommitDescriptor deathCommit,
			ElementHistoryIndex historyIndex) throws StorageException {
		// The log file index is opened without a history option, so it is read independently of
		// the death commit's branch timestamp.
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		List<RepositoryLogFileEntry> files = logFileIndex.getEntriesByCommit(deathCommit);
		List<String> candidatePaths = new ArrayList<>();
		for (RepositoryLogFileEntry file : files) {
			// Deleted files cannot be rename targets; only paths that still exist after the death
			// commit are kept.
			if (!file.isDeleted()) {
				candidatePaths.add(file.getUniformPath());
			}
		}
		if (candidatePaths.isEmpty()) {
			return null;
		}

		// The result list is index-aligned with candidatePaths, which is why candidatePaths.get(i)
		// gives the path for entry i; entries may be null for unknown paths.
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(candidatePaths);
		for (int i = 0; i < historyEntries.size(); i++) {
			ElementHistoryEntry entry = historyEntries.get(i);
			// The first surviving file whose origin is the finding's old path wins; further
			// matches are ignored.
			if (entry != null && finding.getLocation().getUniformPath().equals(entry.getOriginPath())) {
				return new DiffInputLocation(candidatePaths.get(i), deathCommit);
			}
		}
		return null;
	}

	/**
	 * Wraps {@link TrackedFinding} with diff information.
	 */
	@ExportToJavaScript

	public static class TrackedFindingWithDiffInfo extends TrackedFinding {

		private static final long serialVersionUID = 1L;

		/**
		 * The diff showing the introduction of the finding.
		 */
		@JsonProperty("creationDiff")
		private final DiffInputDescription creationDiff;

		/**
		 * True if the element was not changed in the commit that created the
		 * finding.
		 */
		@JsonProperty("createdByOtherChange")
		private final boolean createdByOtherChange;

		/**
		 * The diff showing how the file changed when the finding was removed; null for alive
		 * findings or when no diff could be determined.
		 */
		@JsonProperty("removalDiff")
		private final DiffInputDescription removalDiff;

		/**
		 * True if the element was not changed in the commit that removed the finding.
		 */
		@JsonProperty("removedByOtherChange")
		private final boolean removedByOtherChange;

		/** Creates a new instance. */
		public TrackedFindingWithDiffInfo(TrackedFinding trackedFinding,
				Pair<DiffInputDescription, Boolean> creationInfo,
				Pair<DiffInputDescription, Boolean> removalInfo) {
			// Copies the tracked finding's state, then adds the two creation and two removal
			// values unpacked from the pairs.
			super(trackedFinding);
			creationDiff = creationInfo.getFirst();
			createdByOtherChange = creationInfo.getSecond();
			removalDiff = removalInfo.getFirst();
			removedByOtherChange = removalInfo.getSecond();
		}

		/**
		 * Returns the two files containing the introduction of this finding, if the
		 * file has been edited or moved during creation. May be <code>null</code>.
		 */
		public DiffInputDescription getCreationDiff() {
			return creationDiff;
		}

		/**
		 * Returns <code>true</code> when the file of this finding was not changed in
		 * the commit that created the finding.
		 */
		public boolean isCreatedByOtherChange() {
			return createdByOtherChange;
		}

		public DiffInputDescription getRemovalDiff() {
			return removalDiff;
		}

		public boolean isRemovedByOtherChange() {
			return removedByOtherChange;
		}
	}
}
