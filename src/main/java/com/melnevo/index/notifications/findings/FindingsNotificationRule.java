package com.melnevo.index.notifications.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.tracking.FindingChurnList;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Findings notification rule one user can provide for each Melnevo project */
public class FindingsNotificationRule implements INotificationRule, Serializable {

	/** Used for serialization */
	private static final long serialVersionUID = 1L;

	/** Used for serialization */
	private static final String RULE_NAME_PROPERTY = "ruleName";

	/** Used for serialization */
	private static final String COMMITTERS_PROPERTY = "committers";

	/** Used for serialization */
	private static final String PROJECTS_PROPERTY = "projects";

	/** Used for serialization */
	private static final String TRIGGERS_PROPERTY = "triggers";

	/** Used for serialization */
	private static final String EXCLUDED_CATEGORIES_PROPERTY = "excludedCategories";

	/** Used for serialization */
	private static final String EXCLUDED_GROUPS_PROPERTY = "excludedGroups";

	/** Rule name */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	/** List of committers, only match if they are in this list (if this list is empty, every committer matches this rule) */
	@JsonProperty(COMMITTERS_PROPERTY)
	private final List<String> committers;

	/** List of projects, only match if they are in this list (if this list is empty, every project matches this rule) */
	@JsonProperty(PROJECTS_PROPERTY)
	private final List<String> projects;

	/**
	 * List of triggers, where at least one must match (i.e. if the list is empty, this criterion does not impose any restriction
	 */
	@JsonProperty(TRIGGERS_PROPERTY)
	private final List<EFindingsNotificationTrigger> triggers;

	/**
	 * Findings with one of those categories are excluded when testing this rule. Note that this is only a criterion for exclusion,
	 * when a trigger matches, only those findings are used, that were not excluded.
	 */
	@JsonProperty(EXCLUDED_CATEGORIES_PROPERTY)
	private final List<String> excludedCategories;

	/**
	 * Findings with one of those groups are excluded when testing this rule. Note that this is only a criterion for exclusion, when
	 * a trigger matches, only those findings are used, that were not excluded.
	 */
	@JsonProperty(EXCLUDED_GROUPS_PROPERTY)
	private final List<String> excludedGroups;

	/** Findings with those assessments are excluded when testing this rule. */
	@JsonProperty("excludedAssessments")
	private List<String> excludedAssessments;

	/** Same as {@link #excludedCategories}, but compared case-insensitively */
	@XStreamOmitField
	@JsonIgnore
	private CaseInsensitiveStringSet excludedCategoriesCaseInsensitive;

	/** Same as {@link #excludedGroups}, but compared case-insensitively */
	@XStreamOmitField
	@JsonIgnore
	private CaseInsensitiveStringSet excludedGroupsCaseInsensitive;

	/** Same as {@link #excludedAssessments}, but converted to traffic light colors */
	@XStreamOmitField
	@JsonIgnore
	private EnumSet<ETrafficLightColor> excludedAssessmentColors;

	/** Constructor for JSON-Deserialisation */
	@JsonCreator
	public FindingsNotificationRule(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
									@JsonProperty(COMMITTERS_PROPERTY) List<String> committers,
									@JsonProperty(PROJECTS_PROPERTY) List<String> projects,
									@JsonProperty(TRIGGERS_PROPERTY) List<EFindingsNotificationTrigger> triggers,
									@JsonProperty(EXCLUDED_CATEGORIES_PROPERTY) List<String> excludedCategories,
									@JsonProperty(EXCLUDED_GROUPS_PROPERTY) List<String> excludedGroups) {
		this.ruleName = ruleName;
		this.committers = committers;
		this.projects = projects;
		this.triggers = triggers;
		this.excludedCategories = excludedCategories;
		this.excludedGroups = excludedGroups;
	}

	/** Constructor meant for creating instances from the UI */
	public FindingsNotificationRule(String ruleName, List<EFindingsNotificationTrigger> triggers,
									List<String> excludedCategories, List<String> excludedGroups, List<String> excludedAssessments) {

		this.ruleName = ruleName;
		this.committers = new ArrayList<>();
		this.projects = new ArrayList<>();
		this.triggers = triggers;
		this.excludedCategories = excludedCategories;
		this.excludedGroups = excludedGroups;
		this.excludedAssessments = excludedAssessments;
	}

	/** Tests whether this rule matches the given committer and triggers. */
	public boolean matches(NotificationContext notificationContext, String committer,
						   EnumSet<EFindingsNotificationTrigger> activatedTriggers, FindingChurnList findingChurnList) {

		if (!isValidRule()) {
			notificationContext.getLogger().warn("Skipped invalid findings notification rule: " + this.getDescription() + ".");
			return false;
		}

		// An empty committer list matches every committer. The comparison is exact and
		// case-sensitive.
		if (!committers.isEmpty() && !committers.contains(committer)) {
			return false;
		}

		// A project matches by either its name or its alias. An empty list matches every project.
		if (!projects.isEmpty() && !projects.contains(notificationContext.getProjectName()) && (!projects.contains(
				notificationContext.getProjectAlias()))) {
			return false;
		}

		// The exclusion sets are rebuilt on every call, because the JSON and XStream paths never
		// fill these transient fields. They must be ready before hasIncludedFindings runs.
		initExcludeLists(notificationContext);

		// An empty trigger list matches without any finding check. The exclusions then have no
		// effect.
		if (triggers.isEmpty()) {
			return true;
		}

		for (EFindingsNotificationTrigger trigger : triggers) {

			if (!activatedTriggers.contains(trigger)) {
				continue;
			}

			// A listed trigger counts only if it was activated for this commit and still has
			// findings left after the exclusions.
			if (hasIncludedFindings(trigger, findingChurnList)) {
				return true;
			}
		}

		return false;
	}

	/** Checks null */
	private boolean isValidRule() {
		// Only committers, projects and triggers must be non-null. The exclusion lists may be null
		// and are treated as empty.
		return committers != null && projects != null && triggers != null;
	}

	/** Returns the description of this rule. */
	private String getDescription() {
		StringBuilder builder = new StringBuilder();
		builder.append("[ ");
		builder.append("Rule name: " + this.ruleName + "; ");
		builder.append("Included projects: " + this.projects + "; ");
		builder.append("Included committers: " + this.committers + "; ");
		builder.append("Included triggers: " + this.triggers + "; ");
		builder.append("Excluded categories: " + this.excludedCategories + "; ");
		builder.append("Excluded assessments: " + this.excludedAssessments + "; ");
		builder.append("Excluded groups: " + this.excludedGroups + "; ");
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Initializes the case-insensitive category and group exclude sets and the excluded assessment colors.
	 */
	private void initExcludeLists(NotificationContext notificationContext) {
		this.excludedCategoriesCaseInsensitive = new CaseInsensitiveStringSet(
				CollectionUtils.emptyIfNull(excludedCategories));
		this.excludedGroupsCaseInsensitive = new CaseInsensitiveStringSet(CollectionUtils.emptyIfNull(excludedGroups));

		// convert assessment strings to enum list
		this.excludedAssessmentColors = EnumSet.noneOf(ETrafficLightColor.class);
		// The JSON constructor never sets excludedAssessments, so it is normalized to an empty
		// list here.
		this.excludedAssessments = CollectionUtils.emptyIfNull(this.excludedAssessments);
		for (String assessmentString : this.excludedAssessments) {
			// Unknown color names are logged and ignored, so one bad entry does not disable the
			// rule.
			ETrafficLightColor assessment = EnumUtils.valueOfIgnoreCase(ETrafficLightColor.class, assessmentString);
			if (assessment != null) {
				excludedAssessmentColors.add(assessment);
			} else {
				notificationContext.getLogger().warn(
						"Encountered invalid excluded assessment color: " + assessmentString + " - in notification rule " + this.getRuleName());
			}
		}
	}

	/** Tests whether the given trigger has at least one included finding. */
	private boolean hasIncludedFindings(EFindingsNotificationTrigger trigger, FindingChurnList findingChurnList) {
		switch (trigger) {
		case ADDED_FINDINGS:
			return findingChurnList != null && hasIncludedFinding(findingChurnList.getAddedFindings());
		case FINDINGS_IN_CHANGED_CODE:
			return findingChurnList != null && hasIncludedFinding(findingChurnList.getFindingsInChangedCode());
		// Triggers other than those for findings, such as COMMIT_ALERTS, count as matching once
		// activated, because the exclusions do not apply to them.
		default:
			return true;
		}
	}

	/** Tests whether the given {@link TrackedFinding}s contain at least one included finding. */
	private boolean hasIncludedFinding(Collection<TrackedFinding> findings) {
		return findings.stream().anyMatch(this::isIncluded);
	}

	/** Returns whether the {@link TrackedFinding} has not been excluded */
	private boolean isIncluded(TrackedFinding trackedFinding) {
		// A finding is excluded if any of the three criteria matches. Categories and groups are
		// compared case-insensitively.
		boolean isExcludedByCategory = excludedCategoriesCaseInsensitive.contains(trackedFinding.getCategoryName());
		boolean isExcludedByGroup = excludedGroupsCaseInsensitive.contains(trackedFinding.getGroupName());
		boolean isExcludedByAssessment = excludedAssessmentColors.contains(trackedFinding.getAssessment());
		return !isExcludedByCategory && !isExcludedByGroup && !isExcludedByAssessment;
	}

	/** Returns the name of this rule. */
	@Override
	public String getRuleName() {
		return ruleName;
	}
}
