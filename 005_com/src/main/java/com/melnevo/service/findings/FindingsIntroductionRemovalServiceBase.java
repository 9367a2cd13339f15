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
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class containing functionality for finding introduction and removal
 * diffs.
 */
public abstract class FindingsIntroductionRemovalServiceBase extends SolmeRioServiceBase {

	/** Tracked issue with diff info. */
	@ExportToJavaScript
	public static class TrackedFindingWithDiffInfo extends TrackedFinding {

		/** Version UID for serialization */
		private static final long serialVersionUID = 1L;

		/** The diff with which the finding was created */
		@JsonProperty("creationDiff")
		private final DiffInputDescription creationDiff;

		/**
		 * Indicates whether the element was created by a different change than the one at the commit where the finding
		 * was created.
		 */
		@JsonProperty("createdByOtherChange")
		private final boolean createdByOtherChange;

		/** The diff with which the finding was removed, null if it is still alive */
		@JsonProperty("removalDiff")
		private final DiffInputDescription removalDiff;

		/**
		 * Indicates whether the element was removed by a different change than the one at the commit where the finding
		 * was removed.
		 */
		@JsonProperty("removedByOtherChange")
		private final boolean removedByOtherChange;

		/** Constructor */
		public TrackedFindingWithDiffInfo(TrackedFinding trackedFinding, Pair<DiffInputDescription, Boolean> creationInfo,
				Pair<DiffInputDescription, Boolean> removalInfo) {
			// Copies all finding fields from the given finding; the diff fields come only from the
			// two pairs.
			super(trackedFinding);
			creationDiff = creationInfo.getFirst();
			// Unboxing the Boolean of the pair throws NullPointerException when the flag is null,
			// so both pairs must carry a non-null flag.
			createdByOtherChange = creationInfo.getSecond();
			removalDiff = removalInfo.getFirst();
			removedByOtherChange = removalInfo.getSecond();
		}

		/**
		 * Returns the diff with which the finding was created, null if it is not available. This will also be null if the
		 * element was created by a different change than the one at the commit where the finding now exists (see
		 * {@link #isCreatedByOtherChange()}).
		 */
		public DiffInputDescription getCreationDiff() {
			return creationDiff;
		}

		/**
		 * Indicates whether the element was created by a different change than the one at the commit where the finding was
		 * created.
		 */
		public boolean isCreatedByOtherChange() {
			return createdByOtherChange;
		}

		/**
		 * Returns the diff with which the finding was removed, null if it is not available. This will also be null if the
		 * element was removed by a different change than the one at the commit where the finding was removed (see
		 * {@link #isRemovedByOtherChange()}).
		 */
		public DiffInputDescription getRemovalDiff() {
			return removalDiff;
		}

		/**
		 * Indicates whether the element was removed by a different change than the one at the commit where the finding was
		 * removed.
		 */
		public boolean isRemovedByOtherChange() {
			return removedByOtherChange;
		}

	}

	/**
	 * Decorates the given finding with information about the diff with which it was created and the diff with which it was
	 * removed. Returns a new {@link TrackedFindingWithDiffInfo}.
	 *
	 * @param finding the finding for which to retrieve and decorate with diff info
	 *
	 * @return the finding decorated with the diff info
	 */
	protected TrackedFindingWithDiffInfo createFindingWithDiffInfo(TrackedFinding finding) throws StorageException {
		return new TrackedFindingWithDiffInfo(finding, determineCreationInfo(finding), determineRemovalInfo(finding));
	}

	/** Determines the creation diff and whether the element was created by a different change */
	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding finding) throws StorageException {
		// The finding is looked up again at its birth commit because its location may have changed
		// since; the diff must point at the path and line it had when created.
		CommitDescriptor birthCommit = finding.getBirthCommit();
		HistoryAccessOption birthHistoryAccess = HistoryAccessOption.readTimestamp(birthCommit.getBranchName(),
				birthCommit.getTimestamp());
		TrackedFindingsByIdIndex findingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class, birthHistoryAccess);
		TrackedFinding initialFinding = findingsIndex.getValue(finding.getId());
		// A tracked finding is expected to exist at its own birth commit; a missing one is treated
		// as a broken index, not a client error.
		CCSMAssert.isNotNull(initialFinding,
				"No corresponding initial finding found at birth commit " + birthCommit + " for finding " + finding);
		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class, birthHistoryAccess);
		ElementHistoryEntry creationHistoryEntry = historyIndex.getValue(initialFinding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(creationHistoryEntry);
		return determineCreationInfo(initialFinding, birthCommit, creationHistoryEntry, historyIndex);
	}

	/** Determines the creation diff and whether the element was created by a different change. */
	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding initialFinding,
			CommitDescriptor birthCommit, ElementHistoryEntry creationHistoryEntry, ElementHistoryIndex birthHistoryIndex)
			throws StorageException {
		// A history entry older than the birth commit means the file was untouched in that commit,
		// so no diff for it can be shown.
		if (creationHistoryEntry.getTimestamp() < birthCommit.getTimestamp()) {
			// the element was not changed at the commit where the finding was created, so the finding must have been
			// created by another change, for which the ElementHistoryIndex contains no information
			return new Pair<>(null, true);
		}
		// A newly added file has no left side to compare against, so no diff is returned.
		if (creationHistoryEntry.getChangeType() == ERepositoryChangeType.ADD) {
			return noDiff();
		} else if (creationHistoryEntry.getChangeType() == ERepositoryChangeType.ORIGIN_CHANGE) {
			// An origin change counts as a move only when the origin no longer exists at the birth
			// commit; a copy whose origin still lives yields no diff.
			if (isMove(creationHistoryEntry, birthHistoryIndex)) {
				//@formatter:off
				DiffInputLocation leftLocation = new DiffInputLocation(creationHistoryEntry.getOriginPath(),
						creationHistoryEntry.getOriginCommit());
				// @formatter:on
				int line = -1;
				// Line stays -1 when the location carries no text region, i.e. the finding is not
				// tied to a line.
				if (initialFinding.getLocation() instanceof TextRegionLocation) {
					line = ((TextRegionLocation) initialFinding.getLocation()).getRawStartLine();
				}
				// @formatter:off
				DiffInputLocation rightLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
						birthCommit, line);
				// @formatter:on
				return new Pair<>(new DiffInputDescription(leftLocation, rightLocation), false);
			}
			// For a copy the whole content is new relative to nothing shown, so no diff is
			// offered.
			return noDiff();
		} else {
			// @formatter:off
			DiffInputLocation leftLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
					resolveParent(birthCommit));
			// @formatter:on
			int line = -1;
			if (initialFinding.getLocation() instanceof TextRegionLocation) {
				line = ((TextRegionLocation) initialFinding.getLocation()).getRawStartLine();
			}
			// @formatter:off
			DiffInputLocation rightLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
					birthCommit, line);
			// @formatter:on
			return new Pair<>(new DiffInputDescription(leftLocation, rightLocation), false);
		}
	}

	/** Returns an empty pair of diff info and created-by-other-change flag */
	private static Pair<DiffInputDescription, Boolean> noDiff() {
		return new Pair<>(null, false);
	}

	/** Returns true if the given history entry represents a move. */
	private static boolean isMove(ElementHistoryEntry creationHistoryEntry, ElementHistoryIndex birthHistoryIndex)
			throws StorageException {
		ElementHistoryEntry originEntry = birthHistoryIndex.getValue(creationHistoryEntry.getOriginPath());
		// A missing origin entry is also taken as a move, since the origin then has no history at
		// this commit.
		return originEntry == null || originEntry.getChangeType() == ERepositoryChangeType.DELETE;
	}

	/**
	 * Determines the removal diff and whether the element was removed by a different change. Returns an empty diff info,
	 * if the finding is still alive.
	 */
	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding) throws StorageException {
		// Findings still alive have no removal, so both the diff and the flag stay empty.
		if (finding.isAlive()) {
			return noDiff();
		}
		CommitDescriptor deathCommit = finding.getDeathCommit();
		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(deathCommit.getBranchName(), deathCommit.getTimestamp()));
		ElementHistoryEntry removalHistoryEntry = historyIndex.getValue(finding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(removalHistoryEntry);
		return determineRemovalInfo(finding, deathCommit, removalHistoryEntry, historyIndex);
	}

	/**
	 * Determines the removal diff and whether the element was removed by a different change.
	 */
	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding,
			CommitDescriptor deathCommit, ElementHistoryEntry removalHistoryEntry, ElementHistoryIndex historyIndex)
			throws StorageException {
		// As for creation, an entry older than the death commit means the file did not change
		// there, so the removal came from another change.
		if (removalHistoryEntry.getTimestamp() < deathCommit.getTimestamp()) {
			return new Pair<>(null, true);
		}
		// set target to before/after death commit
		int line = -1;
		if (finding.getLocation() instanceof TextRegionLocation) {
			line = ((TextRegionLocation) finding.getLocation()).getRawStartLine();
		}
		DiffInputLocation leftLocation = new DiffInputLocation(finding.getLocation().getUniformPath(),
				resolveParent(deathCommit), line);
		// An edit keeps the path, so the right side is the same file at the death commit.
		if (removalHistoryEntry.getChangeType() == ERepositoryChangeType.EDIT) {
			DiffInputLocation rightLocation = new DiffInputLocation(finding.getLocation().getUniformPath(), deathCommit);
			return new Pair<>(new DiffInputDescription(leftLocation, rightLocation), false);
		}
		// check if file was moved
		DiffInputLocation rightLocation = findRenameTarget(finding, deathCommit, historyIndex);
		if (rightLocation != null) {
			return new Pair<>(new DiffInputDescription(leftLocation, rightLocation), false);
		}
		return noDiff();
	}

	/**
	 * Tries to find the target of a rename. If it is found, a diff input location for the new file is returned using the
	 * death commit.
	 */
	private DiffInputLocation findRenameTarget(TrackedFinding finding, CommitDescriptor deathCommit,
			ElementHistoryIndex historyIndex) throws StorageException {
		// All move information is retrieved from the ElementHistoryIndex. However, as we need a
		// DiffInputLocation for the rename target, we need to find the correct file path. To do so, we determine the
		// new path by finding a non-deleted file at the death commit that has the old file as origin.
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		List<RepositoryLogFileEntry> files = logFileIndex.getEntriesByCommit(deathCommit);
		List<String> candidatePaths = new ArrayList<>();
		for (RepositoryLogFileEntry file : files) {
			if (!file.isDeleted()) {
				candidatePaths.add(file.getUniformPath());
			}
		}
		// Without candidates the bulk lookup is skipped and no rename target exists.
		if (candidatePaths.isEmpty()) {
			return null;
		}
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(candidatePaths);
		// The loop relies on getValues returning entries in the order of candidatePaths, with null
		// for paths that have no entry, so index i maps back to the path.
		for (int i = 0; i < historyEntries.size(); ++i) {
			ElementHistoryEntry entry = historyEntries.get(i);
			if (entry != null) {
				// The first surviving file whose origin is the finding's old path wins; if several
				// match, later ones are ignored.
				if (finding.getLocation().getUniformPath().equals(entry.getOriginPath())) {
					return new DiffInputLocation(candidatePaths.get(i), deathCommit);
				}
			}
		}
		return null;
	}

}
