/*
 * Produces an admin-only text report of consistency checks, either for the latest commit or for
 * every commit in the repository log. For each commit, performChecks compares the churn count
 * index with the churn list index. It also compares the tracked findings index with the findings
 * index, grouped by path and rendered as text lines. Each failed check goes through error, which
 * sets the shared hadErrors flag. performChecks reads that flag to decide whether to print
 * "consistent", so the flag has to be cleared before each commit in the full-history loop.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Debug service that prints textual info on the tracked findings. */
@ASolmeRioService(id = "debug-finding-tracking-consistency.txt", type = ESolmeRioServiceType.DEBUG, scopes = (ESolmeRioServiceScope.PROJECT))
@ASolmeRioServiceDoc(description = "This is a debugging service that runs a couple of consistency checks on the "
		+ "findings and tracked findings of a life instance and reports the results in textual form. Calling this service "
		+ "can potentially be very slow on large instances.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "plain text", description = "Returns the results of the consistency check.")
@ASolmeRioServiceParameterDoc(name = DebugFindingTrackingInfoService.FULL_HISTORY_PARAMETER, description = "If this is set to true, "
		+ "no only the head revision, but all revisions will be checked (very slow!).")
public class DebugFindingTrackingInfoService extends SolmeRioServiceBase {

	/**
	 * Name of the boolean query parameter read in process and referenced by the parameter
	 * documentation annotation.
	 */
	public static final String FULL_HISTORY_PARAMETER = "full-history";

	/** Flag on whether errors have been found. */
	private boolean hadErrors = false;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Requires administrative access rather than plain project read access.
		getPermissions().checkAccessAdministrativeServices();

		StringBuilder responseText = new StringBuilder();

		// The log index is opened with a null history option, and its entries drive which commits
		// are checked.
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// When the flag is true, every logged commit is checked; otherwise only the last one is.
		if (query.getBooleanParameter(FULL_HISTORY_PARAMETER)) {
			checkFullHistory(logIndex, responseText);
		} else {
			// Requests the same entry range that checkFullHistory uses.
			List<RepositoryLogEntry> allEntries = logIndex.getEntries(0, Long.MAX_VALUE - 1);
			// A project with no log entries yields a not-found error instead of an empty report.
			if (allEntries.isEmpty()) {
				throw new ServiceNotFoundException("No commits found!");
			}
			// The last entry of the list is treated as the latest commit, and its revision and
			// commit form the label.
			RepositoryLogEntry latest = CollectionUtils.getLast(allEntries);
			// Findings for the latest commit are read at the head of that commit's branch.
			performChecks(latest.getRevision() + " (" + latest.getCommit() + ")", latest.getCommit(),
					HistoryAccessOption.readHead(latest.getCommit().getBranchName()), responseText);
		}

		return new HttpResult(EMimeType.PLAIN, responseText.toString());
	}

	/** Check for each commit of the given index. */
	public void checkFullHistory(RepositoryLogIndex logIndex, StringBuilder responseText) throws StorageException {
		// Each commit is checked at its own branch and timestamp, so its indices are read as they
		// were at that commit.
		for (RepositoryLogEntry logEntry : logIndex.getEntries(0, Long.MAX_VALUE - 1)) {
			// Without this reset, an error in one revision would suppress "consistent" for every
			// later revision.
			hadErrors = false;

			performChecks("rev. " + logEntry.getRevision(), logEntry.getCommit(),
					HistoryAccessOption.readTimestamp(logEntry.getCommit().getBranchName(), logEntry.getTimestamp()),
					responseText);
		}
	}

	/** Performs a set of checks. */
	private void performChecks(String revisionName, CommitDescriptor commit,
			HistoryAccessOption historyAccessOption, StringBuilder responseText) throws StorageException {
		// Each commit gets one report line. Errors start on new indented lines, and the final
		// newline closes the block.
		responseText.append("Checking consistency in " + revisionName + " @ " + commit + ": ");
		// The churn check looks entries up by commit, while the findings check reads indices at
		// the history option.
		checkChurnConsistency(commit, responseText);
		checkFindingsConsistency(historyAccessOption, responseText);

		if (!hadErrors) {
			responseText.append("consistent");
		}
		responseText.append("\n");
	}

	/**
	 * Asserts that the churn count index and churn list indices are consistent.
	 */
	@SuppressWarnings("resource")
	private void checkChurnConsistency(CommitDescriptor commit, StringBuilder responseText) throws StorageException {
		// Both churn indices are opened with a null history option and queried with the commit as
		// key.
		FindingChurnCountIndex churnCountIndex = openProjectIndex(FindingChurnCountIndex.class, null);
		FindingChurnListIndex churnListIndex = openProjectIndex(FindingChurnListIndex.class, null);

		FindingChurnList churnList = churnListIndex.getEntry(commit);
		FindingChurnCount churnCount = churnCountIndex.getEntry(commit);

		// Having both entries missing is not an error; having only one of them missing is.
		if (churnList == null && churnCount == null) {
			return;
		}
		if (churnList == null) {
			error("Churn list not available", responseText);
			return;
		}
		if (churnCount == null) {
			error("Churn count not available", responseText);
			return;
		}

		// Both sides are formatted identically and compared as strings. For example, a count of 3
		// added and 1 removed against list sizes 3 and 2 gives "added: 3, removed: 1" versus
		// "added: 3, removed: 2", which is reported.
		String countString = formatChurn(churnCount.getAddedFindings(), churnCount.getRemovedFindings());
		String listString = formatChurn(churnList.getAddedFindings().size(), churnList.getRemovedFindings().size());

		if (!countString.equals(listString)) {
			error("Churn inconsistent: count is '" + countString + "' while list is '" + listString + "'",
					responseText);
		}
	}

	/** Formats the churn */
	private static String formatChurn(int addedFindings, int removedFindings) {
		return "added: " + addedFindings + ", removed: " + removedFindings;
	}

	/** Checks the consistency between tracked and origin findings. */
	private void checkFindingsConsistency(HistoryAccessOption historyAccessOption, StringBuilder responseText)
			throws StorageException {
		// Maps each path to the text lines of its tracked findings.
		ListMap<String, String> trackedFindings = new ListMap<String, String>();
		@SuppressWarnings("resource")
		TrackedFindingsIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		appendFindings(trackedFindingsIndex.getAllEntries(), trackedFindings);

		ListMap<String, String> originFindings = extractOriginFindings(historyAccessOption);

		// The HashSet is a copy, so removeAll does not alter the key set of the map.
		Set<String> trackedOnlyKeys = new HashSet<String>(trackedFindings.getKeys());
		// Paths with origin findings but no tracked findings are caught later, because their
		// tracked list becomes empty.
		trackedOnlyKeys.removeAll(originFindings.getKeys());
		if (!trackedOnlyKeys.isEmpty()) {
			error("The following paths have tracked findings but no origin findings: "
					+ StringUtils.concat(trackedOnlyKeys, ", "), responseText);
		}

		checkConsistencyOnListMaps(trackedFindings, originFindings, responseText);
	}

	/**
	 * Extracts the Findings and converts them into a ListMap by relative location.
	 */
	@SuppressWarnings("resource")
	private ListMap<String, String> extractOriginFindings(HistoryAccessOption historyAccessOption)
			throws StorageException {
		ListMap<String, String> originFindings = new ListMap<String, String>();
		// The origin findings are read at the same history option as the tracked ones, so both
		// sides describe the same point in time.
		FindingsIndex findingsIndex = openProjectIndex(FindingsIndex.class, historyAccessOption);
		appendFindings(findingsIndex.getAllFindings(), originFindings);
		return originFindings;
	}

	/** Checks consistency between the tracked and origin finding maps. */
	private boolean checkConsistencyOnListMaps(ListMap<String, String> trackedFindings,
			ListMap<String, String> originFindings, StringBuilder responseText) {
		boolean isConsistent = true;
		// Only origin paths are iterated here; paths that exist only on the tracked side were
		// reported before this call.
		for (String key : originFindings.getKeys()) {
			// Both lists are sorted, so index order does not matter. For example, origin [b, a]
			// equals tracked [a, b], while duplicate lines must occur equally often on both sides.
			List<String> originList = sortAndCheckNull(originFindings.getCollection(key));
			List<String> trackedList = sortAndCheckNull(trackedFindings.getCollection(key));

			if (!originList.equals(trackedList)) {
				isConsistent = false;
				error("Inconsistent entries for " + key + ":", responseText);
				for (String origin : originList) {
					error("   origin: " + origin, responseText);
				}
				for (String tracked : trackedList) {
					error("   tracked: " + tracked, responseText);
				}
			}
		}
		return isConsistent;
	}

	/** Sorts the list and checks for null. */
	private static List<String> sortAndCheckNull(List<String> list) {
		// A null collection means the path is absent from that map, so the comparison treats it as
		// having no findings.
		if (list == null) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.sort(list);
	}

	/** Converts the findings from the given pair list data structure. */
	private static <T extends DetachedFinding> void appendFindings(PairList<String, ArrayList<T>> entries,
			ListMap<String, String> findings) {
		for (int i = 0; i < entries.size(); ++i) {
			String path = entries.getFirst(i);
			ArrayList<T> list = entries.getSecond(i);
			// Paths whose finding list is null add nothing and therefore never appear as keys.
			if (list != null) {
				for (T finding : list) {
					findings.add(path, convertFinding(finding));
				}
			}
		}
	}

	/** Converts the given finding to a textual representation. */
	private static String convertFinding(DetachedFinding finding) {
		// Findings are compared only by location, category, group and message, so findings that
		// differ in other fields still count as equal.
		return finding.getLocationString() + ": " + finding.getCategoryName() + "/" + finding.getGroupName() + ": "
				+ finding.getMessage();
	}

	/**
	 * Adds the given error message to the response and sets {@link #hadErrors}.
	 * 
	 * @param message the message to report.
	 */
	private void error(String message, StringBuilder responseText) {
		// The flag is set before writing, so performChecks for the current commit omits
		// "consistent".
		hadErrors = true;
		// The newline and three-space indent place each message on its own line. Detail lines from
		// checkConsistencyOnListMaps add three more spaces of indent.
		responseText.append("\n   ");
		responseText.append(message);
	}

}
