package com.melnevo.index.findings.calculation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.service.core.HttpQuery;

/**
 * Class for parsing finding query parameters from {@link HttpQuery}s. Enables
 * the usage of an {@link HttpQuery} in services while accessing filter fields
 * through typed getters.
 */
public class FindingsFilterSettings {

	/** The query parameter to identify a finding category. */
	public static final String FILTER_PARAMETER_NAME = "filter";

	/**
	 * The query parameter to identify whether the values for
	 * {@link #FILTER_PARAMETER_NAME} should be inverted
	 */
	public static final String INVERT_CATEGORIES_GROUPS_FILTER = "invert";

	/**
	 * The query parameter to exclude the regular expression in the
	 * {@link #REGEX_PARAMETER_NAME} parameter.
	 */
	public static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";

	/**
	 * The query parameter to match the given regular expression against
	 * findings.
	 */
	public static final String REGEX_PARAMETER_NAME = "regex";

	/** The query parameter to identify a blacklist rationale. */
	public static final String BLACKLIST_RATIONALE_PARAMETER_NAME = "blacklistRationale";

	/** The query parameter to match a finding's assessment. */
	public static final String ASSESSMENT_PARAMETER_NAME = "assessment-filters";

	/** The query parameter to enable the filtering of task related findings. */
	public static final String ADDED_TO_TASK_PARAMETER_NAME = "added-to-task";

	/**
	 * A list of category and group names used to filter the findings delta.
	 */
	private List<String> categoryAndGroupsFilters;

	/** Inverts the category and group filter. */
	private boolean invertCategoryAndGroupsFilters;

	/** An array of assessment identifiers used to filter the findings delta. */
	private String[] assessmentFilters;

	/**
	 * A regular expression against which the findings are matched to filter
	 * delta.
	 */
	private String regexFilter;

	/**
	 * Whether {@link #regexFilter} was specified to match or exclude findings.
	 */
	private boolean excludeRegexFilter;

	/**
	 * The text used to filter the blacklist rationales.
	 */
	private String blacklistRationaleFilter;

	/**
	 * A boolean signifying whether to exclude the findings added to tasks.
	 */
	private boolean filterFindingsAddedToTasks;

	/**
	 * Creates {@link FindingsFilterSettings} from findings-related query
	 * parameters in {@code query}.
	 */
	public FindingsFilterSettings(HttpQuery query) {
		// Each parameter is read once, when the object is constructed; changing the query later
		// has no effect.
		invertCategoryAndGroupsFilters = query.getBooleanParameter(INVERT_CATEGORIES_GROUPS_FILTER);
		// Stays null when the parameter is absent; filterByAssessment then treats this as no
		// filter.
		assessmentFilters = query.getParameters().get(ASSESSMENT_PARAMETER_NAME);
		regexFilter = query.getStringParameter(REGEX_PARAMETER_NAME);
		excludeRegexFilter = query.getBooleanParameter(EXCLUDE_REGEX_PARAMETER_NAME);
		blacklistRationaleFilter = query.getStringParameter(BLACKLIST_RATIONALE_PARAMETER_NAME);
		filterFindingsAddedToTasks = query.getBooleanParameter(ADDED_TO_TASK_PARAMETER_NAME);
		// Null when the filter parameter is absent; an empty list from the default constructor
		// behaves the same way in filtering.
		categoryAndGroupsFilters = getFiltersFromQuery(query);
	}

	private static List<String> getFiltersFromQuery(HttpQuery query) {
		Map<String, String[]> parameters = query.getParameters();
		if (parameters.containsKey(FILTER_PARAMETER_NAME)) {
			// Arrays.asList is backed by the parameter array and has a fixed size, so adding to or
			// removing from it throws.
			return Arrays.asList(parameters.get(FILTER_PARAMETER_NAME));
		}

		// Null signals that the parameter is absent, not that it was present but empty.
		return null;
	}

	/** Creates empty {@link FindingsFilterSettings}. */
	public FindingsFilterSettings() {
		invertCategoryAndGroupsFilters = false;
		// The defaults disable every filter: an empty assessment array, an empty regex and no
		// category filters.
		assessmentFilters = new String[0];
		// An empty regex is treated the same as no regex by filterByRegex.
		regexFilter = "";
		// The empty string is not null, so filterByBlacklistRationale still runs with it, and the
		// empty string matches every rationale.
		blacklistRationaleFilter = "";
		filterFindingsAddedToTasks = false;
		categoryAndGroupsFilters = Collections.emptyList();
	}

	/**
	 * Returns the list of category and group names used to filter the
	 * findings delta.
	 */
	public List<String> getCategoryAndGroupsFilters() {
		return categoryAndGroupsFilters;
	}

	/**
	 * When true, the list of category and group names are inverted.
	 */
	public boolean isInvertCategoryAndGroupsFilters() {
		return invertCategoryAndGroupsFilters;
	}

	/**
	 * Returns the array of assessment identifiers used to filter the
	 * findings delta.
	 */
	public String[] getAssessmentFilters() {
		return assessmentFilters;
	}

	/**
	 * Returns the regular expression to filter the findings.
	 */
	public String getRegexFilter() {
		return regexFilter;
	}

	/**
	 * Returns whether {@link #getRegexFilter()} was specified to match or
	 * exclude findings.
	 */
	public boolean getExcludeRegexFilter() {
		return excludeRegexFilter;
	}

	/**
	 * Returns the filter expression to filter the blacklist entries.
	 */
	public String getBlacklistRationaleFilter() {
		return blacklistRationaleFilter;
	}

	/** Returns true if findings related to tasks should be filtered. */
	public boolean isFilterFindingsAddedToTasks() {
		return filterFindingsAddedToTasks;
	}
}
