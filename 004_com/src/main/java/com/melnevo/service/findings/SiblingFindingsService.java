/*
 * Returns the findings at a given finding's sibling locations. The target finding is loaded by id,
 * the findings in every file its siblings live in are loaded, and those findings are grouped by
 * exact location string. In each group findSibling picks the finding in a compatible partition
 * whose message is closest by edit distance. Both index reads use the same history option, and
 * siblings that cannot be matched are logged and left out.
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns sibling findings of a finding. */
@ASolmeRioService(id = "sibling-findings", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for getting sibling findings for a given finding (identified by id). Only searches for siblings in the same findings partition.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List of sibling findings.", description = "Returns all sibling findings of the given finding. The finding with the given finding id "
		+ "is not included in the list.")
public class SiblingFindingsService extends FindingsIntroductionRemovalServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes before any index is opened.
		getPermissions().checkReadCurrentProject();

		// The same history option is used later for the per-path index, so siblings are resolved
		// at the same point in history as the target finding.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		String targetFindingId = query.getTarget();
		// The request target is the finding id. A null or empty id is rejected before any lookup.
		if (targetFindingId == null || targetFindingId.isEmpty()) {
			throw new BadRequestException("No finding parameter given in SiblingsFindingsService.");
		}
		TrackedFinding finding = index.getValue(targetFindingId);
		if (finding == null) {
			throw new BadRequestException(
					"Finding id " + targetFindingId + " given in SiblingsFindingsService is unknown.");
		}
		// A finding without sibling locations returns an empty list early and never opens the
		// second index.
		if (finding.getSiblingLocations() == null || finding.getSiblingLocations().isEmpty()) {
			return serializeObjectToHttp(Collections.emptyList(), query);
		}

		return serializeObjectToHttp(getSiblings(finding, historyAccessOption), query);
	}

	private List<TrackedFinding> getSiblings(TrackedFinding mainFinding, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Deduplicating means each file is queried once. For example, three sibling locations in
		// two files give two paths.
		List<String> distinctSiblingUniformPaths = mainFinding.getSiblingLocations().stream()
				.map(ElementLocation::getUniformPath).distinct().collect(Collectors.toList());

		// Keys are matched by prefix, so findings of other paths starting with the same text can
		// be returned; the exact location-string grouping below narrows them down.
		Map<String, ArrayList<TrackedFinding>> findingsByUniformPaths = openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption).getEntriesStartingWith(distinctSiblingUniformPaths).toMap();

		// Several findings can share one location string, so each location maps to a list of
		// candidates.
		ListMap<String, TrackedFinding> findingsByLocation = new ListMap<>();
		findingsByUniformPaths.values().stream().flatMap(Collection::stream).forEach(
						finding -> findingsByLocation.add(finding.getLocation().toLocationString(), finding));

		List<TrackedFinding> siblings = new ArrayList<>();
		// Results follow the order of the stored sibling locations. A location with no candidates
		// gets an empty list, so findSibling returns null and only a warning is logged.
		for (ElementLocation siblingLocation : mainFinding.getSiblingLocations()) {
			TrackedFinding sibling = findSibling(
					findingsByLocation.getCollectionOrEmpty(siblingLocation.toLocationString()), mainFinding);
			if (sibling == null) {
				getLogger().warn("Could not find sibling of " + mainFinding.getId() + " at " + siblingLocation);
			} else {
				siblings.add(sibling);
			}
		}
		return siblings;
	}

	/**
	 * Returns the finding in a matching partition with the smallest edit distance
	 * to the original finding, or null if there is none.
	 */
	@VisibleForTesting
	static TrackedFinding findSibling(List<TrackedFinding> findings, TrackedFinding originalFinding) {
		// A candidate qualifies if either finding is in the "simulink-generated-code" partition,
		// or if both partitions are equal. Original "a" with candidate "simulink-generated-code"
		// qualifies, while original "a" with candidate "b" is rejected.
		List<TrackedFinding> potentialMatches = CollectionUtils.filter(findings,
				finding -> "simulink-generated-code".equals(originalFinding.getFindingIndexPartition())
						|| "simulink-generated-code".equals(finding.getFindingIndexPartition())
						|| finding.getFindingIndexPartition().equals(originalFinding.getFindingIndexPartition()));

		if (potentialMatches.isEmpty()) {
			return null;
		}

		// Collections.min replaces its candidate only on a strictly smaller distance, so on ties
		// the earliest candidate in the list wins. For example, against "Unused variable x", the
		// candidate "Unused variable y" at distance 1 beats a longer, different message.
		return Collections.min(potentialMatches, Comparator.comparingInt(
				finding -> StringUtils.editDistance(originalFinding.getMessage(), finding.getMessage())));
	}
}
