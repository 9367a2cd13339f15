package com.melnevo.index.notifications.project;

import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.ENotificationThresholdViolationResult;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotifierBase;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.Date;
import java.util.HashSet;

import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Sends the mails of the global project notification rules. These rules are not kept per user: each rule of the
 * analysed project is checked for the commit, and if the commit newly violates the rule's threshold, or resolves a
 * violation, the author of the commit is informed (if the author resolves to a user who may read the project).
 */
public class ProjectNotifier extends NotifierBase {

	/** Key under which the project notification rules are stored in the {@link ProjectNotificationRuleIndex}. */
	private static final String PROJECT_NOTIFICATION_RULES_KEY = "rules";

	/** Uniform path of the project root, whose metrics the project rules track. */
	private static final String PROJECT_ROOT_PATH = "";

	/** Constructor. */
	public ProjectNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	public void checkRulesAndNotify() throws StorageException {
		ProjectNotificationRules rules = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(ProjectNotificationRuleIndex.class, null).getValue(PROJECT_NOTIFICATION_RULES_KEY);
		if (rules == null || rules.getRules().isEmpty()) {
			return;
		}

		User commitUser = userAliasLookup.resolveAliasToUser(notificationContext.getCommitUserName());
		if (!mayAccessProject(commitUser, notificationContext.getProjectName())) {
			return;
		}

		for (ProjectNotificationRule rule : rules.getRules()) {
			if (matchesProject(rule)) {
				processRule(rule, commitUser);
			}
		}
	}

	/** Checks the given rule and mails the user if the commit changed the violation of the rule's threshold. */
	private void processRule(ProjectNotificationRule rule, User user) throws StorageException {
		NotificationThresholdViolationInfo info;
		try {
			rule.checkValidity();
			info = evaluate(rule, user);
		} catch (InvalidNotificationRuleException | MetricThresholdConfigurationException e) {
			getLogger().error("Encountered invalid project notification rule: " + rule.getRuleName(), e);
			return;
		}

		if (info.isViolated() || info.getResult() == ENotificationThresholdViolationResult.RESOLVED_VIOLATION) {
			ProjectNotificationMailHelper mailHelper = new ProjectNotificationMailHelper(notificationContext, rule,
					info);
			sendEmail(user, mailHelper.buildSubject(), mailHelper.buildContent());
		}
	}

	/** Returns whether the rule names the analysed project by its name or alias. */
	private boolean matchesProject(ProjectNotificationRule rule) {
		String projectName = rule.getProjectName();
		return projectName != null && (projectName.equals(notificationContext.getProjectName())
				|| projectName.equals(notificationContext.getProjectAlias()));
	}

	/** Computes how the commit changed the violation of the rule's threshold by the project's metric. */
	private NotificationThresholdViolationInfo evaluate(ProjectNotificationRule rule, User user)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		if (rule instanceof ProjectNotificationRuleWithConfiguration) {
			return evaluateWithConfiguration((ProjectNotificationRuleWithConfiguration) rule, user);
		}
		NotificationThresholdViolationChecker checker = new NotificationThresholdViolationChecker(
				rule.getMetricName(), PROJECT_ROOT_PATH, notificationContext, new HashSet<>(), user);
		return checker.doesViolateConstantThreshold(Double.parseDouble(rule.getThresholdValue().trim()),
				ENotificationThresholdType.VALUE);
	}

	/**
	 * Checks the rule's metric against the threshold of the rule's threshold configuration that applies to the
	 * metric: red first, then yellow.
	 */
	private NotificationThresholdViolationInfo evaluateWithConfiguration(ProjectNotificationRuleWithConfiguration rule,
			User user) throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		String configurationName = rule.getThresholdConfigurationName();
		Date commitDate = new Date(notificationContext.getCommit().getTimestamp());
		MetricThresholdConfigurationInterval interval = ProjectThresholdConfigurationUtils
				.getConfigurationInterval(configurationName, commitDate, notificationContext);

		for (MetricThresholdGroup group : interval.getConfigurationAtDate(commitDate)
				.computeTransitiveMetricThresholdGroups()) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				if (rule.getMetricName().equals(threshold.getMetricName())) {
					return evaluateConfiguredThreshold(rule, user, group.getName(), threshold);
				}
			}
		}
		throw new InvalidNotificationRuleException(rule, "The threshold configuration '" + configurationName
				+ "' has no threshold for the metric '" + rule.getMetricName() + "'.");
	}

	/** Checks the rule's metric against the given threshold of the rule's configuration. */
	private NotificationThresholdViolationInfo evaluateConfiguredThreshold(
			ProjectNotificationRuleWithConfiguration rule, User user, String groupName, MetricThreshold threshold)
			throws StorageException, MetricThresholdConfigurationException {
		NotificationThresholdViolationChecker checker = new NotificationThresholdViolationChecker(
				rule.getMetricName(), PROJECT_ROOT_PATH, notificationContext,
				new HashSet<>(threshold.getEvaluationOptions()), user);
		checker.setAssessmentSpecification(threshold.getAssessmentSpecification());

		// Red is checked first, so a change to red is reported as red although it also passes yellow.
		NotificationThresholdViolationInfo redInfo = checker.doesViolateTimeDependentThreshold(
				rule.getThresholdConfigurationName(), threshold.getDisplayName(), groupName,
				ENotificationThresholdType.RED);
		if (redInfo.getResult() != ENotificationThresholdViolationResult.NO_VIOLATION) {
			return redInfo;
		}
		return checker.doesViolateTimeDependentThreshold(rule.getThresholdConfigurationName(),
				threshold.getDisplayName(), groupName, ENotificationThresholdType.YELLOW);
	}
}
