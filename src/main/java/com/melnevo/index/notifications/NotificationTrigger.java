/*
 * Decides after a commit's analysis whether to send notification mails, then runs the notifiers.
 * `execute` stops early for commits on ignored branches, for pre-commit commits, when mails are
 * deactivated in the server options, or when shadow mode is enabled in the global partition.
 * Otherwise it builds a `NotificationContext` and, if that is non-null, runs the findings, project
 * and metric notifiers in that order. `getReadStores` adds the stores the notifiers read to those
 * declared by the parent.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.index.notifications.findings.FindingsNotifier;
import com.melnevo.index.notifications.metrics.MetricNotifier;
import com.melnevo.index.notifications.project.ProjectNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Trigger extension point for notifications.
 */
public class NotificationTrigger extends PostRevisionAnalysisTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();

		// These commits are rejected before any storage is opened, so skipped commits cost no
		// index reads.
		if (Scheduler.isOnIgnoredBranch(commit) || PreCommitUtils.isPrecommitCommit(commit)) {
			return;
		}

		// The global partition holds the server options and the shadow-mode flag checked below.
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);

		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
		MailNotificationOption mailOptions = MailUtils.getNotificationOption(serverOptionIndex);
		// Mail activation is checked before shadow mode and before the context is built, so a
		// deactivated server does only this one option read.
		if (!mailOptions.isMailsActivated) {
			// If mails are deactivated, quit after doing nothing.
			return;
		}

		if (ShadowModeOption.isShadowModeEnabled(globalPartition)) {
			// if shadow mode is active, do not send any mails
			return;
		}

		// A null context means there is nothing to notify about, and the method ends without
		// sending anything.
		NotificationContext notificationContext = NotificationContext.createNotificationContext(jobDescriptor,
				rootStorageSystemProvider,
				getLogger());

		if (notificationContext != null) {
			executeNotifiers(notificationContext);
		}
	}

	/** Executes the different notifiers */
	private void executeNotifiers(NotificationContext notificationContext) throws StorageException {
		List<NotifierBase> notifiers = new ArrayList<>();
		// One alias lookup is built here and shared by all three notifiers.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(IndexUtils.getGlobalPartition(rootStorageSystemProvider));
		notifiers.add(new FindingsNotifier(notificationContext, userAliasLookup));
		notifiers.add(new ProjectNotifier(notificationContext, userAliasLookup));
		notifiers.add(new MetricNotifier(notificationContext, userAliasLookup));

		// Each notifier's `StorageException` is caught and logged on its own, so a failing
		// findings notifier still lets the project and metric notifiers run; other exception types
		// are not caught here.
		for (NotifierBase notifier : notifiers) {
			try {
				notifier.checkRulesAndNotify();
			} catch (StorageException e) {
				getLogger().error("Error while executing notifier", e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadStores() {
		// The union keeps every store the parent declares and adds the commit-alert and
		// finding-churn stores the findings notifier reads.
		return CollectionUtils.unionSet(super.getReadStores(),
				Arrays.asList("repository-log", "commit-alerts", "finding-churn-list"));
	}

}
