/*
 * Answers a project-level request by looking up a tracked finding by the id given as the query
 * target, then returning the finding stored at each of its sibling locations. process checks read
 * permission and works out one history option, which is used both for the lookup by id and,
 * through getSiblings, for the sibling search, so both read the same history state. getSiblings
 * loads the findings for the siblings' distinct uniform paths in one index call and groups them by
 * location string. findSibling then picks one finding per location, matching by partition.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Service for getting sibling findings for a given finding (identified by id).
 * Only searches for siblings in the same findings partition.
 *
 */
@ASolmeRioService(id = "sibling-findings", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Service for getting sibling findings for a given finding (identified by id). Only searches for siblings in the same findings partition.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List of sibling findings.", description = "Returns all sibling findings of the given finding. The finding with the given finding id is not included in the list.")
public class SiblingFindingsService extends FindingsIntroductionRemovalServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		// The same option is passed on to getSiblings, so the sibling index is opened with the
		// same history setting as the id index.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);

		String targetFindingId = query.getTarget();
		// A missing or empty target is rejected before any index lookup.
		if (targetFindingId == null || targetFindingId.isEmpty()) {
			throw new BadRequestException("No finding parameter given in SiblingsFindingsService.");
		}
		TrackedFinding finding = index.getValue(targetFindingId);
		if (finding == null) {
			throw new BadRequestException("Finding id " + targetFindingId + " given in SiblingsFindingsService is unknown.");
		}
		// Returning early here also avoids opening the second index when there is nothing to
		// search.
		if (finding.getSiblingLocations() == null || finding.getSiblingLocations().isEmpty()) {
			return serializeObjectToHttp(Collections.emptyList(), query);
		}
		return serializeObjectToHttp(getSiblings(finding, historyAccessOption), query);
	}

	private List<TrackedFinding> getSiblings(TrackedFinding mainFinding,
											 HistoryAccessOption historyAccessOption) throws StorageException {
		// distinct keeps one query key per path, so several siblings in the same file cause a
		// single lookup for that path.
		List<String> allSiblingUniformPaths =
				mainFinding.getSiblingLocations().stream().map(ElementLocation::getUniformPath).distinct()
						.collect(Collectors.toList());

		// One index call covers every sibling path, and the grouped results are merged into a
		// single map from key to findings.
		Map<String, ArrayList<TrackedFinding>> findingsByUniformPaths =
				openProjectIndex(TrackedFindingsIndex.class, historyAccessOption)
						.getEntriesStartingWith(allSiblingUniformPaths).toMap();

		// Keyed by full location string rather than path, so only findings at exactly a sibling's
		// location become candidates for it; several findings at one location share a key.
		ListMap<String, TrackedFinding> findingsByLocation = new ListMap<>();
		findingsByUniformPaths.values().stream()
				.flatMap(Collection::stream)
				.forEach(finding -> findingsByLocation.add(finding.getLocation().toLocationString(), finding));

		List<TrackedFinding> siblingFindings = new ArrayList<>();
		// The loop follows the original sibling locations, so result order matches
		// getSiblingLocations. A location with no matching candidate is only logged and skipped,
		// so the list can be shorter than the number of locations.
		for (ElementLocation siblingLocation : mainFinding.getSiblingLocations()) {
			List<TrackedFinding> candidates = findingsByLocation.getCollectionOrEmpty(siblingLocation.toLocationString());
			TrackedFinding sibling = findSibling(candidates, mainFinding);
			if (sibling == null) {
				getLogger().warn("Could not find sibling of " + mainFinding.getId() + " at " + siblingLocation);
			} else {
				siblingFindings.add(sibling);
			}
		}
		return siblingFindings;
	}

	// Returns the first candidate in list order that matches, or null if none does. For example,
	// with the original in partition A and candidates in B then A, the second one is returned.
	private static TrackedFinding findSibling(List<TrackedFinding> findingsAtLocation, TrackedFinding originalFinding) {
		for (TrackedFinding finding : findingsAtLocation) {
			// Special case: findings in Simulink generated code match regardless of the partition.
			boolean eitherIsInSimulinkGenerableCode = "simulink-generated-code".equals(originalFinding.getFindingIndexPartition()) ||
					"simulink-generated-code".equals(finding.getFindingIndexPartition());
			// Normally partitions must be equal, but if either finding is in the Simulink
			// generated-code partition, the first candidate is taken whatever its partition.
			if (eitherIsInSimulinkGenerableCode || finding.getFindingIndexPartition().equals(originalFinding.getFindingIndexPartition())) {
				return finding;
			}
		}
		return null;
	}
}
