/*
 * Checks every stored metric rule against the current commit and mails each user one summary of
 * all the rules that were violated. initialize creates the mail helper and opens the global rule
 * index, and getAllNotificationEntries reads from that index. processRules filters rules by
 * project, evaluates each one and sends a mail only when at least one violation was collected.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.UserNotifierBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Sends notification emails to all users interested.
 */
public class MetricNotifier extends UserNotifierBase<MetricNotificationRules> {

	protected MetricNotificationRuleIndex metricNotificationRuleIndex;
	protected MetricNotificationMailHelper metricNotificationMailHelper;

	/** Constructor */
	public MetricNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	@Override
	protected void initialize() throws StorageException {
		metricNotificationMailHelper = new MetricNotificationMailHelper(notificationContext);
		metricNotificationRuleIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricNotificationRuleIndex.class, null);
	}

	/** Checks all notification rules and sends emails if necessary. */
	@Override
	protected void processRules(User user, MetricNotificationRules notificationRules) throws StorageException {
		List<MetricNotificationRuleToViolationInfo> matchedRulesToInfo = new ArrayList<>();

		for (MetricNotificationRule metricNotificationRule : notificationRules.getRules()) {
			if (!matchesProject(metricNotificationRule)) {
				continue;
			}
			// An invalid rule is logged and skipped inside this call, so one broken rule does not
			// stop the remaining rules from being checked; storage errors still propagate.
			addInfoOfValidRule(matchedRulesToInfo, metricNotificationRule);
		}

		if (!matchedRulesToInfo.isEmpty()) {
			// Subject and body are built only here, once for each user with matches.
			sendEmail(user, metricNotificationMailHelper.buildSubject(),
					metricNotificationMailHelper.buildContent(matchedRulesToInfo));
		}
	}

	private void addInfoOfValidRule(List<MetricNotificationRuleToViolationInfo> matchedRulesToInfo,
			MetricNotificationRule metricNotificationRule) throws StorageException {
		try {
			NotificationThresholdViolationInfo info = metricNotificationRule.matches(notificationContext);
			// Rules that were evaluated but not violated are dropped here.
			if (info.isViolated()) {
				matchedRulesToInfo.add(new MetricNotificationRuleToViolationInfo(metricNotificationRule, info));
			}
		} catch (InvalidNotificationRuleException e) {
			notificationContext.getLogger().error("Encountered invalid notification rule: " +
					metricNotificationRule.getRuleName(), e);
		}
	}

	private boolean matchesProject(MetricNotificationRule metricNotificationRule) {
		// A rule applies if its stored project name equals either the project name or the project
		// alias of the context, so rules saved under either identifier match.
		return metricNotificationRule.getProjectName().equals(notificationContext.getProjectName()) || metricNotificationRule
				.getProjectName().equals(notificationContext.getProjectAlias());
	}

	@Override
	protected PairList<String, MetricNotificationRules> getAllNotificationEntries() throws StorageException {
		return metricNotificationRuleIndex.getAllEntries();
	}

}
