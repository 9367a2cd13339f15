package com.melnevo.index.findings.calculation;

import com.google.common.annotations.VisibleForTesting;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.service.api.provider.RegExFlags;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A basic set of settings, the user can use to filter findings per query the service provides.
 */
public class BasicFindingsFilterSettings {

	/**
	 * The description to add to commit parameters in web service QueryParams for findings endpoints.
	 */
	public static final String TIMESTAMP_PARAMETER_DESCRIPTION =
			"This parameter can be used to pass a timestamp giving the time " +
					"(in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the "
					+ "name of the branch, followed by a colon.";

	/** Parameter name for {@link #invertCategoryGroupTypeFilters}. */
	public static final String INVERT_CATEGORY_GROUP_TYPE_FILTERS = "invert";

	/**
	 * Parameter name for excludeRegexFilter, which turns the regex from an include filter into an
	 * exclude filter.
	 */
	private static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";

	/** Parameter name for {@link #regexFilter}. */
	public static final String REGEX_PARAMETER_NAME = "regex";

	/**
	 * Parameter name for guidelineFilter.
	 */
	private static final String GUIDELINE_PARAMETER_NAME = "guideline";

	/**
	 * Parameter name for guidelineRulesFilter.
	 */
	private static final String GUIDELINE_RULES_PARAMETER_NAME = "guideline-rules";

	/** Parameter name for {@link #assessmentFilters}. */
	public static final String ASSESSMENT_PARAMETER_NAME = "assessment-filters";

	/** Parameter name for {@link #categoryGroupTypeFilters} */
	public static final String FILTER_PARAMETER_NAME = "filter";

	/**
	 * Parameter name for filterFindingsAddedToTasks.
	 */
	private static final String ADDED_TO_TASK_PARAMETER_NAME = "added-to-task";

	/** Parameter name for {@link #includedPaths} */
	public static final String INCLUDED_PATHS_PARAMETER_NAME = "included-paths";

	/** Parameter name for {@link #excludedPaths} */
	public static final String EXCLUDED_PATHS_PARAMETER_NAME = "excluded-paths";

	/** Parameter name for {@link #onlySpecItemFindings} */
	public static final String ONLY_SPEC_ITEM_FINDINGS_PARAMETER_NAME = "only-spec-item-findings";

	/**
	 * Defaults to the result of parsing a null commit, so requests without the "t" parameter still
	 * get a non-null descriptor.
	 */
	@QueryParam("t")
	@Parameter(description = TIMESTAMP_PARAMETER_DESCRIPTION)
	private UnresolvedCommitDescriptor commit = UnresolvedCommitDescriptorUtils.parseCommit(null);

	/** Regex filter. */
	@QueryParam(REGEX_PARAMETER_NAME)
	@Parameter(description = "The regex filter. Filters findings by this regex. Considered Fields are Message and Location. Matches will be included in the result.")
	@RegExFlags(Pattern.CASE_INSENSITIVE)
	@VisibleForTesting
	Pattern regexFilter = null;

	/** Guideline filter. */
	@QueryParam(GUIDELINE_PARAMETER_NAME)
	@Parameter(description = "The guideline filter. Filters findings showing only findings which are relevant for this guideline.")
	private String guidelineFilter = null;

	/** Guideline rules filter. */
	@QueryParam(GUIDELINE_RULES_PARAMETER_NAME)
	@Parameter(description = "The guideline filter. Filters findings showing only findings which are relevant for this guideline.")
	private List<String> guidelineRulesFilter = Collections.emptyList();

	/** Whether regex excludes or includes findings. */
	@QueryParam(EXCLUDE_REGEX_PARAMETER_NAME)
	@Parameter(description = "Whether regex excludes or includes findings.")
	private boolean excludeRegexFilter = false;

	/** The added to task filter. */
	@QueryParam(ADDED_TO_TASK_PARAMETER_NAME)
	@Parameter(description = "The added to task filter. Filter findings that already have a task assigned.")
	private boolean filterFindingsAddedToTasks = false;

	/** The list of category/group/specific type filters. */
	@QueryParam(FILTER_PARAMETER_NAME)
	@Parameter(description = "The finding category, group, and type filters. "
			+ "Every string must be either a single category, a combination category/group, or a type ID. "
			+ "If a category or group is given, all matching findings will be filtered out and not included in the result.")
	private List<String> categoryGroupTypeFilters = Collections.emptyList();

	/** Whether to invert the category, group, type filters, i.e. including the elements given in the filters instead of excluding them. */
	@QueryParam(INVERT_CATEGORY_GROUP_TYPE_FILTERS)
	@Parameter(description = "Whether to invert the category, group, type filters, i.e. including the elements given in "
			+ "the filters instead of excluding them.")
	private boolean invertCategoryGroupTypeFilters = false;

	/** Assessment filter. */
	@QueryParam(ASSESSMENT_PARAMETER_NAME)
	@Parameter(description = "The assessment filter. All mentioned assessment colors will be filtered out and not included in the result.")
	private List<ETrafficLightColor> assessmentFilters = Collections.emptyList();

	/** Whether and how blacklisted/false positive findings are emitted. */
	@QueryParam("blacklisted")
	@DefaultValue("excluded")
	@Parameter(description = "The blacklist filtering option.")
	private EBlacklistingOption blacklistingOption = EBlacklistingOption.EXCLUDED;

	/**
	 * If this parameter is given, only findings whose uniform path matches one of the given Ant patterns are returned.
	 */
	@QueryParam(INCLUDED_PATHS_PARAMETER_NAME)
	@Parameter(description = "If this parameter is given, only findings whose uniform path matches one of the given "
			+ "Ant patterns are returned.")
	private List<String> includedPaths = Collections.emptyList();

	/**
	 * If this parameter is given, only findings whose uniform path does not match one of the given Ant patterns are returned.
	 */
	@QueryParam(EXCLUDED_PATHS_PARAMETER_NAME)
	@Parameter(description = "If this parameter is given, only findings whose uniform path does not match one of the given "
			+ "Ant patterns are returned.")
	private List<String> excludedPaths = Collections.emptyList();

	/**
	 * If this is true, only spec item findings are to be shown.
	 */
	@QueryParam(ONLY_SPEC_ITEM_FINDINGS_PARAMETER_NAME)
	@Parameter(description = "If this is true, only spec item findings are to be shown.")
	private boolean onlySpecItemFindings = false;

	/**
	 * List fields default to empty lists rather than null, so getters for absent query parameters
	 * return empty lists; the default lists cannot be modified.
	 */
	public List<ETrafficLightColor> getAssessmentFilters() {
		return assessmentFilters;
	}

	/**
	 * Returns null when no regex was given; the pattern is compiled case-insensitively.
	 */
	public Pattern getRegexFilter() {
		return regexFilter;
	}

	/**
	 * Returns null when no guideline was given.
	 */
	public String getGuidelineFilter() {
		return guidelineFilter;
	}

	public List<String> getGuidelineRulesFilter() {
		return guidelineRulesFilter;
	}

	public boolean isFilterFindingsAddedToTasks() {
		return filterFindingsAddedToTasks;
	}

	public List<String> getCategoryGroupTypeFilters() {
		return categoryGroupTypeFilters;
	}

	/**
	 * The setters store the list given without copying it.
	 */
	public void setCategoryGroupTypeFilters(List<String> categoryGroupTypeFilters) {
		this.categoryGroupTypeFilters = categoryGroupTypeFilters;
	}

	public boolean isInvertCategoryGroupTypeFilters() {
		return invertCategoryGroupTypeFilters;
	}

	public void setInvertCategoryGroupTypeFilters(boolean invertCategoryGroupTypeFilters) {
		this.invertCategoryGroupTypeFilters = invertCategoryGroupTypeFilters;
	}

	public boolean isExcludeRegexFilter() {
		return excludeRegexFilter;
	}

	public UnresolvedCommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Defaults to EXCLUDED, both by the field value and by the query parameter default "excluded".
	 */
	public EBlacklistingOption getBlacklistingOption() {
		return blacklistingOption;
	}

	public List<String> getIncludedPaths() {
		return includedPaths;
	}

	public void setIncludedPaths(List<String> includedPaths) {
		this.includedPaths = includedPaths;
	}

	public List<String> getExcludedPaths() {
		return excludedPaths;
	}

	public void setExcludedPaths(List<String> excludedPaths) {
		this.excludedPaths = excludedPaths;
	}

	public boolean isOnlySpecItemFindings() {
		return onlySpecItemFindings;
	}
}
