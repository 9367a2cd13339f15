/*
 * Holds one user-defined findings notification rule, mapped to and from JSON through Jackson, and
 * decides whether a commit should trigger its mail. matches applies its checks in order: it
 * rejects a rule whose committer, project or trigger list is null, then applies the committer and
 * project restrictions. An empty trigger list matches every commit; otherwise a configured trigger
 * must be activated and, for the two finding triggers, have at least one finding that the
 * exclusion filter keeps. The nested InclusionFilter turns the excluded category, group and
 * assessment lists into lookup sets.
 */
package com.melnevo.index.notifications.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A notification rule, which specifies which {@link FindingChurnList}s trigger a notification mail
 * and to whom a notification mail shall be sent.
 */
@IndexValueClass(containedInBackup = true)
public class FindingsNotificationRule implements INotificationRule, Serializable {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 1L;

	// Keys for JSON serialization
	private static final String RULE_NAME_PROPERTY = "ruleName";
	private static final String COMMITTERS_PROPERTY = "committers";
	private static final String PROJECTS_PROPERTY = "projects";
	private static final String TRIGGERS_PROPERTY = "triggers";
	/**
	 * Exclusion lists may be absent from the JSON; InclusionFilter.of treats a null list as empty.
	 */
	private static final String EXCLUDED_CATEGORIES_PROPERTY = "excludedCategories";
	private static final String EXCLUDED_GROUPS_PROPERTY = "excludedGroups";
	private static final String EXCLUDED_ASSESSMENTS_PROPERTY = "excludedAssessments";

	/**
	 * The name of the rule for the UI and logging purposes only.
	 */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;
	/**
	 * Committer names to filter for. Leave empty to get notifications for all committers.
	 */
	@JsonProperty(COMMITTERS_PROPERTY)
	private final List<String> committers;
	/**
	 * The project ids to get notifications for. Leave empty to get notifications for all projects.
	 */
	@JsonProperty(PROJECTS_PROPERTY)
	private final List<String> projects;
	/**
	 * The notification triggers that need to be activated to send a notification.
	 */
	@JsonProperty(TRIGGERS_PROPERTY)
	private final List<EFindingsNotificationTrigger> triggers;

	/**
	 * Findings with one of these categories are excluded
	 */
	@JsonProperty(EXCLUDED_CATEGORIES_PROPERTY)
	private final List<String> excludedCategories;

	/**
	 * Findings with one of these groups are excluded
	 */
	@JsonProperty(EXCLUDED_GROUPS_PROPERTY)
	private final List<String> excludedGroups;

	/**
	 * Excluded findings assessments are listed here. See {@link ETrafficLightColor}
	 */
	@JsonProperty(EXCLUDED_ASSESSMENTS_PROPERTY)
	private final List<String> excludedAssessments;

	/** Lazily created filter for the excluded findings */
	@JsonIgnore
	private transient InclusionFilter inclusionFilter;

	/**
	 * Jackson passes null for any property missing from the JSON; null committers, projects or
	 * triggers make the rule invalid in matches, while null exclusion lists are accepted. The
	 * lists are stored as given.
	 */
	@JsonCreator
	public FindingsNotificationRule(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
									@JsonProperty(COMMITTERS_PROPERTY) List<String> committers,
									@JsonProperty(PROJECTS_PROPERTY) List<String> projects,
									@JsonProperty(TRIGGERS_PROPERTY) List<EFindingsNotificationTrigger> triggers,
									@JsonProperty(EXCLUDED_CATEGORIES_PROPERTY) List<String> excludedCategories,
									@JsonProperty(EXCLUDED_GROUPS_PROPERTY) List<String> excludedGroups,
									@JsonProperty(EXCLUDED_ASSESSMENTS_PROPERTY) List<String> excludedAssessments) {
		this.ruleName = ruleName;
		this.committers = committers;
		this.projects = projects;
		this.triggers = triggers;
		this.excludedCategories = excludedCategories;
		this.excludedGroups = excludedGroups;
		this.excludedAssessments = excludedAssessments;
	}

	/**
	 * Empty committer and project lists mean the rule applies to every committer and every
	 * project.
	 */
	public FindingsNotificationRule(String ruleName, List<EFindingsNotificationTrigger> triggers,
									List<String> excludedCategories, List<String> excludedGroups,
									List<String> excludedAssessments) {
		this.ruleName = ruleName;
		this.committers = new ArrayList<>();
		this.projects = new ArrayList<>();
		this.triggers = triggers;
		this.excludedCategories = excludedCategories;
		this.excludedGroups = excludedGroups;
		this.excludedAssessments = excludedAssessments;
	}

	/**
	 * Determines if the given {@link FindingChurnList} will trigger this notification rule.
	 */
	public boolean matches(NotificationContext notificationContext, String committer,
						   EnumSet<EFindingsNotificationTrigger> activatedTriggers, FindingChurnList findingChurnList) {
		// An invalid rule is logged with its full description and never matches.
		if (!isValidRule()) {
			LOGGER.warn("Skipped invalid findings notification rule: " + getDescription() + ".");
			return false;
		}
		// An exact, case-sensitive match via List.contains, so committers ['dev1'] rejects
		// committer 'Dev1'.
		if (!committers.isEmpty() && !committers.contains(committer)) {
			LOGGER.debug("Rule {}: Committer {} is not in the list of committers", ruleName, committer);
			return false;
		}
		// Passes if the string form of any of the context's public ids is listed, e.g. ids {p1,
		// p2} and projects [p2] intersect in {p2}; the log names only the primary id.
		if (!projects.isEmpty() &&
				CollectionUtils.intersectionSet(
						CollectionUtils.map(notificationContext.getPublicIds(), ProjectIdBase::toString),
						projects
				).isEmpty()) {
			LOGGER.debug("Rule {}: Project {} is not in the list of included projects", ruleName,
					notificationContext.getPrimaryPublicId());
			return false;
		}
		// With no triggers configured, the rule matches even when the commit activated none, and
		// the exclusions are never consulted.
		if (triggers.isEmpty()) {
			LOGGER.debug("Rule {}: User wants to get notified for all commits", ruleName);
			return true;
		}
		// The first configured trigger that is both activated and backed by an included finding
		// decides the result; the trigger order only changes which one is logged.
		for (EFindingsNotificationTrigger trigger : triggers) {
			if (activatedTriggers.contains(trigger) && hasIncludedFindings(trigger, findingChurnList)) {
				LOGGER.debug("Rule {}: Matching trigger {}", ruleName, trigger);
				return true;
			}
		}
		LOGGER.debug("Rule {}: No matching triggers", ruleName);
		return false;
	}

	/**
	 * The exclusion lists are not checked, because InclusionFilter accepts null for them.
	 */
	private boolean isValidRule() {
		return committers != null && projects != null && triggers != null;
	}

	/**
	 * Used only in the warning for invalid rules.
	 */
	private String getDescription() {
		StringBuilder builder = new StringBuilder();
		builder.append("[ ");
		builder.append("Rule name: " + ruleName + "; ");
		builder.append("Included projects: " + projects + "; ");
		builder.append("Included committers: " + committers + "; ");
		builder.append("Included triggers: " + triggers + "; ");
		builder.append("Excluded categories: " + excludedCategories + "; ");
		builder.append("Excluded assessments: " + excludedAssessments + "; ");
		builder.append("Excluded groups: " + excludedGroups + "; ");
		builder.append("]");
		return builder.toString();
	}

	/**
	 * For ADDED_FINDINGS and FINDINGS_IN_CHANGED_CODE, the matching churn collection needs at
	 * least one finding that passes the exclusion filter; a null churn list gives false.
	 */
	private boolean hasIncludedFindings(EFindingsNotificationTrigger trigger, FindingChurnList findingChurnList) {
		final boolean included;
		switch (trigger) {
			case ADDED_FINDINGS:
				included = findingChurnList != null && hasIncludedFinding(findingChurnList.getAddedFindings());
				break;
			case FINDINGS_IN_CHANGED_CODE:
				included = findingChurnList != null && hasIncludedFinding(findingChurnList.getFindingsInChangedCode());
				break;
			default:
				// Any other trigger, such as COMMIT_ALERTS, counts once it is activated, since the
				// exclusions apply only to findings.
				included = true;
				break;
		}
		return included;
	}


	private boolean hasIncludedFinding(Collection<TrackedFinding> findings) {
		// Stops at the first kept finding; an empty collection gives false.
		return findings.stream().anyMatch(this::isIncluded);
	}

	private boolean isIncluded(TrackedFinding trackedFinding) {
		// the transient inclusion filter is created lazily, as it is not restored on deserialization
		if (inclusionFilter == null) {
			// Built once per instance from the exclusion lists and then reused for every finding
			// this rule checks.
			inclusionFilter = InclusionFilter.of(excludedCategories, excludedGroups, excludedAssessments, getRuleName());
		}
		return inclusionFilter.isNotExcluded(trackedFinding);
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}

	/**
	 * Filter for excluding certain notification rule results based on their assessment,
	 * the finding category, or their finding group.
	 */
	private static final class InclusionFilter {

		/**
		 * Category and group names are compared ignoring case.
		 */
		private final CaseInsensitiveStringSet excludedCategoriesCaseInsensitive;
		private final CaseInsensitiveStringSet excludedGroupsCaseInsensitive;
		private final Set<ETrafficLightColor> excludedAssessmentColors;

		private InclusionFilter(CaseInsensitiveStringSet excludedCategoriesCaseInsensitive,
								CaseInsensitiveStringSet excludedGroupsCaseInsensitive,
								Set<ETrafficLightColor> excludedAssessmentColors) {
			this.excludedCategoriesCaseInsensitive = excludedCategoriesCaseInsensitive;
			this.excludedGroupsCaseInsensitive = excludedGroupsCaseInsensitive;
			this.excludedAssessmentColors = excludedAssessmentColors;
		}

		public static InclusionFilter of(List<String> excludedCategories, List<String> excludedGroups,
										 List<String> excludedAssessments, String ruleName) {
			CaseInsensitiveStringSet excludedCategoriesCaseInsensitive =
					new CaseInsensitiveStringSet(CollectionUtils.emptyIfNull(excludedCategories));
			CaseInsensitiveStringSet excludedGroupsCaseInsensitive =
					new CaseInsensitiveStringSet(CollectionUtils.emptyIfNull(excludedGroups));
			Set<ETrafficLightColor> excludedAssessmentColors = EnumSet.noneOf(ETrafficLightColor.class);
			for (String assessmentString : CollectionUtils.emptyIfNull(excludedAssessments)) {
				// Each name is matched to an ETrafficLightColor constant ignoring case; a name
				// with no matching constant yields null.
				ETrafficLightColor assessment =
						EnumUtils.valueOfIgnoreCase(ETrafficLightColor.class, assessmentString);
				if (assessment != null) {
					excludedAssessmentColors.add(assessment);
				} else {
					// Unknown names are logged and skipped, so a misspelt color excludes nothing
					// and does not fail the rule.
					LOGGER.warn("Encountered invalid excluded assessment color: {} - in notification rule {}",
							assessmentString,
							ruleName
					);
				}
			}
			return new InclusionFilter(excludedCategoriesCaseInsensitive, excludedGroupsCaseInsensitive,
					excludedAssessmentColors);
		}

		/**
		 * A finding is dropped if its category, its group or its assessment is excluded; e.g.
		 * excluded categories ['Clones'] drop a finding of category 'clones' whatever its group or
		 * assessment.
		 */
		public boolean isNotExcluded(TrackedFinding trackedFinding) {
			boolean isExcludedByCategory = excludedCategoriesCaseInsensitive.contains(trackedFinding.getCategoryName());
			boolean isExcludedByGroup = excludedGroupsCaseInsensitive.contains(trackedFinding.getGroupName());
			boolean isExcludedByAssessment = excludedAssessmentColors.contains(trackedFinding.getAssessment());
			return !isExcludedByCategory && !isExcludedByGroup && !isExcludedByAssessment;
		}
	}
}
