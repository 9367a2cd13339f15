/*
 * Serves lookups of tracked findings by ID at a requested branch and timestamp. Each endpoint
 * resolves the commit into a history access option and reads the finding from the by-ID index,
 * which throws a not-found error when the finding is absent. The diff-info endpoint computes
 * introduction and removal diffs from the finding as it stands at the branch head, then copies
 * them onto the finding read at the requested time. The siblings endpoint loads every finding
 * under the sibling paths in one index query, groups them by location string, and picks one
 * candidate per sibling location.
 */
package com.melnevo.service.findings;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** See {@link IFindingsServiceApi} */
@Path("api/projects/{project}/findings")
public class FindingsService extends FindingsIntroductionRemovalServiceBase implements IFindingsServiceApi {

	@Override
	public TrackedFinding getFinding(String findingId, UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		return findFinding(findingId, historyAccessOption);
	}

	@Override
	public TrackedFindingWithDiffInfo getFindingWithDiffInfo(String findingId,
			UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TrackedFinding finding = findFinding(findingId, historyAccessOption);

		// The diff information is computed from the finding at the branch's
		// latest commit.
		String branchName = historyAccessOption.getBranchName();
		CommitDescriptor branchHead = CommitDescriptor.latestOnBranch(branchName);
		// The finding must also exist at the branch head; if it does not, this throws not-found
		// even though the lookup at the requested time succeeded.
		TrackedFinding headFinding = findFinding(findingId,
				HistoryAccessOption.readTimestamp(branchName, branchHead.getTimestamp()));

		// Creation and removal diffs depend only on the birth and death commits, so they are
		// derived from the head state, where a later removal is already visible.
		TrackedFindingWithDiffInfo findingWithDiff = createFindingWithDiffInfo(headFinding);

		return mergeFindingsWithDiffInfo(findingWithDiff, finding);
	}

	@Override
	public List<TrackedFinding> getFindingSiblings(String findingId, UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TrackedFinding finding = findFinding(findingId, historyAccessOption);
		// With no sibling locations, this returns early without opening the findings index.
		if (finding.getSiblingLocations() == null || finding.getSiblingLocations().isEmpty()) {
			return Collections.emptyList();
		}

		return getSiblings(finding, historyAccessOption);
	}

	private TrackedFinding findFinding(String findingId, HistoryAccessOption historyAccessOption)
			throws StorageException {
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		TrackedFinding finding = index.getValue(findingId);
		if (finding == null) {
			// The message gives the timestamp both raw and formatted for the UI, so the failing
			// history point can be identified.
			throw new NotFoundException("No finding with ID " + findingId + " at "
					+ historyAccessOption.getBranchName() + ":" + historyAccessOption.getTimestamp() + " ("
					+ DateUtils.getUiFormattedDateString(historyAccessOption.getTimestamp()) + ")");
		}
		return finding;
	}

	private static TrackedFindingWithDiffInfo mergeFindingsWithDiffInfo(
			TrackedFindingWithDiffInfo findingWithDiff, TrackedFinding finding) {
		// This mutates the finding read at the requested time in place. A finding that is alive
		// then but removed later therefore reports the later death commit, consistent with the
		// removal diff copied below.
		finding.setDeathCommit(findingWithDiff.getDeathCommit());
		return new TrackedFindingWithDiffInfo(finding,
				new Pair<>(findingWithDiff.getCreationDiff(), findingWithDiff.isCreatedByOtherChange()),
				new Pair<>(findingWithDiff.getRemovalDiff(), findingWithDiff.isRemovedByOtherChange()));
	}

	private List<TrackedFinding> getSiblings(TrackedFinding mainFinding, HistoryAccessOption historyAccessOption)
			throws StorageException {
		List<String> distinctSiblingUniformPaths = mainFinding.getSiblingLocations().stream()
				.map(ElementLocation::getUniformPath).distinct().collect(Collectors.toList());

		// The index lookup may return findings beyond the exact sibling locations. Keying by the
		// full location string below means only exact location matches are ever picked.
		Map<String, ArrayList<TrackedFinding>> findingsByUniformPaths = openProjectIndex(
				TrackedFindingsIndex.class, historyAccessOption).getEntriesStartingWith(distinctSiblingUniformPaths)
						.toMap();

		ListMap<String, TrackedFinding> findingsByLocation = new ListMap<>();
		findingsByUniformPaths.values().stream().flatMap(Collection::stream)
				.forEach(finding -> findingsByLocation.add(finding.getLocation().toLocationString(), finding));

		List<TrackedFinding> siblings = new ArrayList<>();
		for (ElementLocation siblingLocation : mainFinding.getSiblingLocations()) {
			TrackedFinding sibling = findSibling(
					findingsByLocation.getCollectionOrEmpty(siblingLocation.toLocationString()), mainFinding);
			// A sibling location with no match is logged and skipped, so the result can be shorter
			// than the sibling location list.
			if (sibling == null) {
				getLogger().warn("Could not find sibling of " + mainFinding.getId() + " at " + siblingLocation);
			} else {
				siblings.add(sibling);
			}
		}
		return siblings;
	}

	/**
	 * In case two findings are found at the same location, this method finds the
	 * one that is most likely a sibling of the finding passed as second argument.
	 */
	@VisibleForTesting
	static TrackedFinding findSibling(List<TrackedFinding> findings, TrackedFinding originalFinding) {
		// A candidate is kept if its partition equals the original's. The
		// "simulink-generated-code" partition on either side matches any partition.
		List<TrackedFinding> potentialMatches = CollectionUtils.filter(findings, finding ->
				"simulink-generated-code".equals(originalFinding.getFindingIndexPartition())
						|| "simulink-generated-code".equals(finding.getFindingIndexPartition())
						|| finding.getFindingIndexPartition().equals(originalFinding.getFindingIndexPartition()));
		if (potentialMatches.isEmpty()) {
			return null;
		}

		// Picks the candidate whose message has the smallest edit distance to the original's, and
		// Collections.min keeps the first on ties. For example, given an original "Unused variable
		// x", the candidate "Unused variable y" (distance 1) beats "Missing comment".
		return Collections.min(potentialMatches, Comparator.comparingInt(
				finding -> StringUtils.editDistance(originalFinding.getMessage(), finding.getMessage())));
	}

}
