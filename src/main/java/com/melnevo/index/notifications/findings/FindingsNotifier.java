/*
 * Decides per user whether a commit should trigger a findings notification and sends at most one
 * mail per user. initialize opens the global rule index, creates the mail helper and renders the
 * mail body once. processRules then reuses that body for every user and varies only the subject,
 * by the matched rule name. getAllNotificationEntries supplies the stored rule lists from the same
 * index, so initialize must have run before either method is called.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.UserNotifierBase;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Sends notification emails to all users interested for the activated trigger.
 */
public class FindingsNotifier extends UserNotifierBase<FindingsNotificationRules> {

	private FindingsNotificationRuleIndex findingsNotificationRuleIndex;
	private FindingsNotificationMailHelper findingsNotificationMailHelper;
	private String mailContent;

	public FindingsNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	@Override
	protected void initialize() throws StorageException {
		findingsNotificationRuleIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(FindingsNotificationRuleIndex.class, null);
		findingsNotificationMailHelper = new FindingsNotificationMailHelper(notificationContext);
		// The body is built before any rule is checked, so it does not depend on which rule
		// matched. A null link base is passed through when the base URL or project alias is
		// missing.
		mailContent = findingsNotificationMailHelper.buildMailContent(buildFindingDetailsLinkBase());
	}

	/**
	 * Returns the base of links to finding details, or null if base URL or project alias are unknown.
	 */
	private String buildFindingDetailsLinkBase() throws StorageException {
		String projectAlias = notificationContext.getProjectAlias();
		String baseUrl = BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());
		if (baseUrl != null && projectAlias != null) {
			// The base URL is concatenated without adding a separator, giving the base URL
			// followed by findings.html#details/<alias>/?id=.
			return baseUrl + "findings.html#details/" + projectAlias + "/?id=";
		}
		return null;
	}

	/** Checks all findings notification rules and sends emails if necessary. */
	@Override
	protected void processRules(User user, FindingsNotificationRules notificationRules) throws StorageException {
		EnumSet<EFindingsNotificationTrigger> activatedTriggers = findingsNotificationMailHelper
				.getActivatedTriggers();
		FindingChurnList findingChurnList = findingsNotificationMailHelper.getFindingChurnList();

		String commitUserName = notificationContext.getCommitUserName();
		// Rules are tested in list order and only the first match counts, so later matching rules
		// never reach the subject and no second mail is sent.
		Optional<FindingsNotificationRule> matchedRule = notificationRules.getRules().stream()
				.filter(rule -> rule.matches(notificationContext, commitUserName, activatedTriggers, findingChurnList))
				.findFirst();
		if (matchedRule.isPresent()) {
			String revision = notificationContext.getRepositoryLogEntry().getRevision();
			String subject = findingsNotificationMailHelper.buildSubject(notificationContext.getProjectName(),
					matchedRule.get().getRuleName(), revision);
			sendEmail(user, subject, mailContent);
		}
	}

	@Override
	protected PairList<String, FindingsNotificationRules> getAllNotificationEntries() throws StorageException {
		return findingsNotificationRuleIndex.getAllEntries();
	}

}
