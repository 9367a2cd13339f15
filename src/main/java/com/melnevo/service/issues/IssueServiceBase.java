package com.melnevo.service.issues;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for issue services such as {@link IssueService} which provides
 * common functionality.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueServiceBase.START_INDEX_PARAMETER, description = "If this parameter is given, the issues returned will start from this index (0 based), i.e. the first 'start' issues in the list will be skipped.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueServiceBase.MAX_RESULTS_PARAMETER, description = "The maximal number of issues to return. May be 0.", required = false) })
public abstract class IssueServiceBase extends SolmeRioServiceBase {

	/** Name of the start index parameter. */
	public static final String START_INDEX_PARAMETER = "start";

	/** Name of the max results parameter. */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/** The default number of maximal results. */
	protected static final int MAX_RESULTS_DEFAULT = 100;

	/** Sort field parameter */
	protected static final String SORT_FIELD_PARAMETER = "sortBy";

	/** Sort order parameter */
	protected static final String SORT_ORDER_PARAMETER = "sortOrder";

	/** The fields which must be supported for sorting. */
	private static final String[] SORT_FIELDS = {
			"issue-id",
			"subject" };

	/** Pattern used to sort by the id of an issue. */
	private static final Pattern ISSUE_NUMBER_PATTERN = Pattern.compile(".*?(\\d+).*?");

	/**
	 * Returns the requested {@link MelnevoIssue}s. For GET requests the
	 * issues are sorted and paged according to the query parameters, otherwise
	 * the ids are read from the request content.
	 *
	 * @param query    The query constructed from the user request.
	 * @param issueIds A list of issue ids to return.
	 */
	protected List<MelnevoIssue> getIssuesByIdAndSorted(HttpQuery query, List<String> issueIds)
			throws StorageException, BadRequestException {
		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);

		if (query.getMethod() == EHttpMethod.GET) {
			return getIssuesFromGetRequest(query, issueIds, index);
		} else {
			// For non-GET requests the body is a comma-separated ID list; quotes are stripped so a
			// JSON-style "a","b" body also works. The passed issueIds are ignored here, and no
			// paging or sorting applies.
			String[] idsList = query.getContent().trim().replace("\"", "").split(",");
			return CollectionUtils.mapWithException(Arrays.asList(idsList),
					id -> index.getById(id));
		}
	}

	/** Returns the list of requested {@link MelnevoIssue}s. */
	private static List<MelnevoIssue> getIssuesFromGetRequest(HttpQuery query, List<String> issueIds,
			IssueHistoryIndex index) throws BadRequestException, StorageException {
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, MAX_RESULTS_DEFAULT);
		int startIndex = query.getIntParameter(START_INDEX_PARAMETER, 0);
		// A start at or past the end returns an empty list early, which also keeps subList below
		// from throwing for too large a start.
		if (startIndex >= issueIds.size()) {
			return Collections.emptyList();
		}
		List<MelnevoIssue> issues = CollectionUtils.mapWithException(issueIds,
				id -> index.getById(id));

		// Sorting happens before slicing, so paging walks the sorted order and not the index
		// order.
		sortIssues(query, issues);

		// The end is clamped to the list size; for example, 7 issues, start 5 and max 100 give
		// subList(5, 7). A negative start or max is not guarded here.
		return issues.subList(startIndex, Math.min(issueIds.size(), startIndex + maxResults));
	}

	/** Sorts the provided list of {@link MelnevoIssue}s. */
	private static void sortIssues(HttpQuery query, List<MelnevoIssue> issues) {
		String sortField = query.getStringParameter(SORT_FIELD_PARAMETER);
		// A missing or unsupported sort field leaves the index order unchanged, and the sort order
		// parameter is then ignored.
		if (sortField == null || !CollectionUtils.asHashSet(SORT_FIELDS).contains(sortField)) {
			return;
		}

		String sortOrder = query.getStringParameter(SORT_ORDER_PARAMETER);

		Comparator<MelnevoIssue> fieldComparator = (firstIssue, secondIssue) -> {
			Optional<Long> optFirstIssueId = getNumberFromIssueId(firstIssue.getId());
			Optional<Long> optSecondIssueId = getNumberFromIssueId(secondIssue.getId());

			// Numeric comparison is used only when both IDs contain digits, so "ISSUE-9" sorts
			// before "ISSUE-10"; otherwise IDs compare case-insensitively as text.
			if (optFirstIssueId.isPresent() && optSecondIssueId.isPresent()) {
				return optFirstIssueId.get().compareTo(optSecondIssueId.get());
			} else {
				return firstIssue.getId().toLowerCase().compareTo(secondIssue.getId().toLowerCase());
			}
		};

		// SORT_FIELDS[1] is "subject"; this index must match the array order. A null subject would
		// throw here.
		if (sortField.equals(SORT_FIELDS[1])) {
			fieldComparator = Comparator.comparing(issue -> issue.getSubject().toLowerCase());
		}

		// Any value other than "descending", including none, gives ascending order.
		if ("descending".equals(sortOrder)) {
			fieldComparator = fieldComparator.reversed();
		}

		issues.sort(fieldComparator);
	}

	/** Extracts the number contained in the issue id, if any. */
	private static Optional<Long> getNumberFromIssueId(String id) {
		if (id == null || id.isEmpty()) {
			return Optional.empty();
		}

		// The reluctant prefix means group 1 is the first run of digits; for example, "PROJ-42"
		// gives 42. Digit runs longer than a long can hold make parseLong throw.
		Matcher matcher = ISSUE_NUMBER_PATTERN.matcher(id);
		// Matcher.find works differently compared to string.matches()
		if (matcher.matches()) {
			return Optional.of(Long.parseLong(matcher.group(1))); // Group 0 is the whole string
		} else {
			return Optional.empty();
		}
	}
}
