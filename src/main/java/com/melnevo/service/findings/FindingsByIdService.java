/*
 * Serves single tracked findings looked up by ID in TrackedFindingsByIdIndex at the history point
 * chosen for the query. process reads the finding through findFinding and, when the
 * include-diff-info parameter is true, reads the same ID again at the branch head, has the base
 * class compute creation and removal diffs for that head copy, and merges those results onto the
 * requested copy before serializing it.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Service for accessing findings via their IDs. This service is a wrapper around the TrackedFindingsByIdIndex.
 */
@ASolmeRioService(id = "findings-by-id", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for accessing findings via their IDs.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TrackedFinding", description = "Returns the finding denoted by the ID provided after the slash.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = FindingsByIdService.DIFF_PARAMETER_NAME, description = "If this is true, the returned object is a TrackedFindingWithDiffInfo.")
public class FindingsByIdService extends FindingsIntroductionRemovalServiceBase {

	/** Name of a parameter indicating whether to return diff information */
	public static final String DIFF_PARAMETER_NAME = "include-diff-info";

	/** Returns the finding for the ID given as query target. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any index is opened, so a failed check stops the
		// request before any lookup.
		getPermissions().checkReadCurrentProject();
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// The finding ID is taken from the query target.
		String targetFindingId = query.getTarget();
		TrackedFinding finding = findFinding(targetFindingId, historyAccessOption);
		// Diff info is computed from the finding as stored at the branch head rather than at the
		// requested timestamp; the head lookup also throws a BadRequestException if the ID is
		// missing there, even when the requested copy was found.
		if (query.getBooleanParameter(DIFF_PARAMETER_NAME)) {
			String branchName = historyAccessOption.getBranchName();
			CommitDescriptor branchHead = CommitDescriptor.latestOnBranch(branchName);
			TrackedFinding headFinding = findFinding(targetFindingId,
					HistoryAccessOption.readTimestamp(branchName, branchHead.getTimestamp()));
			TrackedFindingWithDiffInfo findingwithDiff = createFindingWithDiffInfo(headFinding);
			// The result keeps the requested copy's data but takes its death commit and both diff
			// pairs from the head copy.
			finding = mergeFindingsWithDiffInfo(findingwithDiff, finding);
		}
		// Either the plain finding or the TrackedFindingWithDiffInfo is serialized, depending on
		// the parameter.
		return serializeObjectToHttp(finding, query);
	}

	/** Finds and returns the finding for the provided ID. */
	private TrackedFinding findFinding(String findingId, HistoryAccessOption historyAccessOption)
			throws BadRequestException, StorageException {
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		TrackedFinding finding = index.getValue(findingId);
		// A missing ID is reported as a bad request whose message names the branch, the raw
		// timestamp and its UI-formatted date.
		if (finding == null) {
			throw new BadRequestException("No finding with ID " + findingId + " at "
					+ historyAccessOption.getBranchName() + ":" + historyAccessOption.getTimestamp() + " ("
					+ DateUtils.getUiFormattedDateString(historyAccessOption.getTimestamp()) + ")");
		}
		return finding;
	}

	/** Merges two finding objects. */
	private static TrackedFinding mergeFindingsWithDiffInfo(TrackedFindingWithDiffInfo findingwithDiff,
															TrackedFinding finding) {
		// This mutates the passed finding in place before it is wrapped, so the caller's object
		// also carries the head copy's death commit.
		finding.setDeathCommit(findingwithDiff.getDeathCommit());
		// Both diff pairs are rebuilt from the head copy's getters, so the returned object pairs
		// the requested finding's data with the head's diff info.
		return new TrackedFindingWithDiffInfo(finding,
				new Pair<>(findingwithDiff.getCreationDiff(), findingwithDiff.isCreatedByOtherChange()),
				new Pair<>(findingwithDiff.getRemovalDiff(), findingwithDiff.isRemovedByOtherChange()));
	}

}
