package com.melnevo.index.findings.calculation;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Class for methods to filter findings by various properties. */
public class FindingFilterUtils {

	private static final String INLINE_CODE_MARKDOWN_MARKER = "`";

	/**
	 * Filters the findings matching the category and group filters from
	 * {@code findings}.
	 */
	public static List<TrackedFinding> filterByCategoryAndGroups(Collection<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) {
		List<String> filters = filterSettings.getCategoryAndGroupsFilters();
		boolean invertFilters = filterSettings.isInvertCategoryAndGroupsFilters();
		// A missing or empty filter list keeps everything; inverting an empty filter keeps
		// nothing.
		if (filters == null || filters.isEmpty()) {
			if (invertFilters) {
				// return no result in this case
				return new ArrayList<>();
			}
			return new ArrayList<>(findings);
		}

		ArrayList<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			boolean excluded = false;
			for (String filter : filters) {
				if (isFilteredOut(filter, finding)) {
					excluded = true;
					break;
				}
			}
			// Without inversion, findings matching no filter are kept; with inversion, only
			// findings matching at least one filter are kept.
			if (excluded == invertFilters) {
				result.add(finding);
			}
		}
		return result;
	}

	/** Filters all findings with assessments specified in the filter. */
	public static List<TrackedFinding> filterByAssessment(Collection<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) throws ServiceNotFoundException {
		return filterByAssessment(findings, filterSettings.getAssessmentFilters());
	}

	/** Filters all findings which match the specified regular expression. */
	public static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) throws ServiceException {
		return filterByRegex(findings, filterSettings.getRegexFilter(), filterSettings.getExcludeRegexFilter());
	}

	/**
	 * Returns true iff the given finding's category or qualified group name
	 * matches the given filter string.
	 */
	private static boolean isFilteredOut(String filter, TrackedFinding finding) {
		// An exact, case-sensitive match on either the category name or the qualified group name
		// is enough.
		return finding.getCategoryName().equals(filter) || finding.getQualifiedGroupName().equals(filter);
	}

	/** Filters all findings with assessments specified in the filter. */
	public static List<TrackedFinding> filterByAssessment(Collection<TrackedFinding> findings,
			String[] assessments) throws ServiceNotFoundException {

		// A null or empty assessment list returns a copy of all findings.
		if (assessments == null || assessments.length == 0) {
			return new ArrayList<>(findings);
		}
		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();

		EnumSet<ETrafficLightColor> filteredAssessments = EnumSet.noneOf(ETrafficLightColor.class);

		for (String assessment : assessments) {
			// Names are matched case-insensitively. One unknown name rejects the whole request,
			// before any finding is looked at.
			ETrafficLightColor assessmentcolor = EnumUtils.valueOfIgnoreCase(ETrafficLightColor.class,
					assessment);
			if (assessmentcolor == null) {
				throw new ServiceNotFoundException("Invalid filter assessment: " + assessment);
			}
			filteredAssessments.add(assessmentcolor);
		}
		for (TrackedFinding finding : findings) {
			// The assessments listed are the ones removed; findings with any other assessment are
			// kept.
			if (!filteredAssessments.contains(finding.getAssessment())) {
				filteredFindings.add(finding);
			}
		}

		return filteredFindings;
	}

	/** Filters all findings which match the specified regular expression. */
	public static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings, String regex,
			boolean excludeMatches)
			throws ServiceException {
		// A null or empty regex returns the same list instance, not a copy.
		if (StringUtils.isEmpty(regex)) {
			return findings;
		}
		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();

		try {
			// Matching is case-insensitive and uses find(), so the pattern may match anywhere in a
			// text.
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			for (TrackedFinding finding : findings) {
				// Without exclusion, findings that match are kept; with exclusion, only findings
				// that do not match are kept.
				if (excludeMatches != isIncluded(finding, pattern)) {
					filteredFindings.add(finding);
				}
			}
		} catch (PatternSyntaxException e) {
			throw new InternalServiceException("Invalid regex '" + regex + "': " + e.getMessage(), e);
		}
		return filteredFindings;
	}

	/**
	 * Returns whether any of the texts of the given finding matches the given
	 * pattern.
	 */
	private static boolean isIncluded(TrackedFinding finding, Pattern pattern) {
		List<String> textsToMatch = getTextsToMatchRegex(finding);
		for (String textToMatch : textsToMatch) {
			if (pattern.matcher(textToMatch).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list of texts that should be considered when filtering to see
	 * if they match the regex specified by the user.
	 */
	private static List<String> getTextsToMatchRegex(TrackedFinding finding) {
		List<String> textsToMatch = new ArrayList<>();
		// inline code markers are stripped from the message before matching
		String messageInMarkdown = finding.getMessage();
		// Backticks are stripped, so a pattern can match text that is written as inline code in
		// the message.
		textsToMatch.add(messageInMarkdown.replace(INLINE_CODE_MARKDOWN_MARKER, ""));
		textsToMatch.add(finding.getLocationString());
		textsToMatch.add(finding.getTypeId());

		// includes string-properties
		for (Object value : finding.getProperties().values()) {
			// Only String-valued properties are matched; other property types are ignored.
			if (value instanceof String) {
				textsToMatch.add((String) value);
			}
		}
		return textsToMatch;
	}

	/**
	 * Filters all findings whose blacklist rationale contains the specified
	 * text.
	 */
	public static List<TrackedFinding> filterByBlacklistRationale(List<TrackedFinding> findings,
			String rationale, PairList<String, FindingBlacklistInfo> blacklist)
			throws InternalServiceException {
		// Only null turns the filter off; an empty rationale matches every rationale, because
		// contains("") is always true.
		if (rationale == null) {
			return findings;
		}
		try {
			Map<String, FindingBlacklistInfo> blacklistInfoByFindingId = blacklist.toMap();
			// A plain substring check that is case-sensitive. A finding with no blacklist entry
			// causes a NullPointerException.
			return CollectionUtils.filter(findings,
					finding -> blacklistInfoByFindingId.get(finding.getId()).getRationale().contains(rationale));
		} catch (PatternSyntaxException e) {
			throw new InternalServiceException("Invalid regex '" + rationale + "': " + e.getMessage(), e);
		}
	}

	/** Filters the findings of the currently existing tasks. */
	public static List<TrackedFinding> filterTaskRelatedFindings(List<TrackedFinding> findings,
			TaskIndex taskIndex, FindingsFilterSettings filterSettings) throws StorageException {
		if (!filterSettings.isFilterFindingsAddedToTasks()) {
			return findings;
		}
		Set<String> relatedFindings = new HashSet<>();
		// Loads every task to collect the ids of all findings attached to any task.
		for (Task task : taskIndex.getValues(taskIndex.getAllKeys())) {
			relatedFindings.addAll(task.getFindingIds());
		}

		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (!relatedFindings.contains(finding.getId())) {
				filteredFindings.add(finding);
			}
		}
		return filteredFindings;
	}
}
