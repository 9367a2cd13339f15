package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.project.ProjectNotificationRule;
import com.melnevo.index.notifications.project.ProjectNotificationRuleIndex;
import com.melnevo.index.notifications.project.ProjectNotificationRuleWithConfiguration;
import com.melnevo.index.notifications.project.ProjectNotificationRules;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Service to save global project notification rules. Will only save valid rules, i.e. all rules will be checked
 * for validity and all rules that are invalid will be filtered out. Will always filter out invalid rules regardless
 * whether they have a constant threshold or a threshold from configuration.
 */
@ASolmeRioService(id = "project-notification-rules", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service to load and store project notification rules.")
public class ProjectNotificationRuleService extends NotificationRuleServiceBase<ProjectNotificationRules> {

	/** Storage key to use for the project notification rules. */
	private static final String PROJECT_NOTIFICATION_RULES_KEY = "rules";

	/** Constructor. */
	public ProjectNotificationRuleService() {
		super(ProjectNotificationRules.class);
	}

	@Override
	protected ValueIndexBase<ProjectNotificationRules> getIndex() throws StorageException {
		return openGlobalIndex(ProjectNotificationRuleIndex.class,
				null);
	}

	@Override
	protected ProjectNotificationRules parseElement(HttpQuery query)
			throws ServiceException {
		ProjectNotificationRules parsedRules = super.parseElement(query);
		List<ProjectNotificationRule> validatedRules = getOnlyValidRules(
				parsedRules.getRulesWithConstantThreshold());
		List<ProjectNotificationRuleWithConfiguration> validatedRulesWithConfiguration = getOnlyValidRules(
				parsedRules.getRulesWithThresholdFromConfiguration());
		return new ProjectNotificationRules(validatedRules, validatedRulesWithConfiguration);
	}

	/**
	 * @param rules a list of rules to filter out invalid ones.
	 * @return a list that only contains the valid rules.
	 */
	private <T extends ProjectNotificationRule> List<T> getOnlyValidRules(List<T> rules) {
		List<T> validatedRules = new ArrayList<>();
		for (T rule : rules) {
			appendIfValid(validatedRules, rule);
		}
		return validatedRules;
	}

	/**
	 * Only adds the given rule to the list if {@link ProjectNotificationRule#checkValidity()} throws no exception.
	 */
	private <T extends ProjectNotificationRule> void appendIfValid(List<T> validatedRules, T rule) {
		try {
			rule.checkValidity();
			validatedRules.add(rule);
		} catch (InvalidNotificationRuleException e) {
			getLogger().warn(
					"Creation of invalid project notification rule '" + rule.getRuleName() + "'.",
					e);
		}
	}

	@Override
	protected String getIndexKey() {
		return PROJECT_NOTIFICATION_RULES_KEY;
	}

	@Override
	protected void checkPermissions() throws UnauthorizedException {
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS);
	}
}
