/*
 * Base for the notifiers, holding the shared `NotificationContext` and alias lookup. Subclasses
 * implement `checkRulesAndNotify` and use `mayAccessProject` to filter recipients and `sendEmail`
 * to deliver. The permission check opens the project and permission indexes from global storage on
 * every call. `sendEmail` skips users whose address is empty and logs mail failures instead of
 * throwing them.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailUtils;

import java.util.Collections;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for all notifiers */
public abstract class NotifierBase {

	/** The notification context */
	protected final NotificationContext notificationContext;

	/**
	 * Comes from the trigger, which shares one instance among all notifiers; unlike the context,
	 * this field is not final.
	 */
	protected UserAliasLookup userAliasLookup;

	/** Constructor */
	public NotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		this.notificationContext = notificationContext;
		this.userAliasLookup = userAliasLookup;
	}

	/** The logger */
	protected ILogger getLogger() {
		return notificationContext.getLogger();
	}

	/** Checks rules and sends out appropriate notifications based on that rules */
	public abstract void checkRulesAndNotify() throws StorageException;

	/** Returns whether the given user may read the given project */
	protected boolean mayAccessProject(User user, String projectName) throws StorageException {
		// A null user, such as an unresolved alias passed on by `UserNotifierBase`, is denied
		// access rather than failing.
		if (user == null) {
			return false;
		}
		// Permissions are rebuilt on each call from the context's user-group index and freshly
		// opened global indexes, so each checked recipient costs these index opens.
		ServicePermissions permissions = new ServicePermissions(user, projectName,
				notificationContext.getUserGroupIndex(),
				notificationContext.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null),
				notificationContext.getGlobalStorageSystem().openGlobalIndex(PermissionIndex.class, null));
		return permissions.mayReadProject(projectName);

	}

	/** Sends an email to the given user */
	protected void sendEmail(User user, String subject, String mailContent) throws StorageException {
		// The user must be non-null here, because this method has no null check of its own.
		String emailAddress = user.getEmailAddress();
		// A user without an address is skipped with a warning rather than an error, so the
		// notifier goes on to the next user.
		if (StringUtils.isEmpty(emailAddress)) {
			notificationContext.getLogger().warn(
					"Can not send notification email to user " + user.getUsername() + " because no email address was provided.");
			return;
		}

		try {
			// Each mail goes to exactly one recipient as HTML content.
			notificationContext.getMailUtils().sendHtmlMail(Collections.singletonList(emailAddress), subject, mailContent,
					notificationContext.getGlobalStorageSystem());
		} catch (MailUtils.MailException e) {
			// Mail failures are logged and swallowed so one failed delivery doesn't stop the
			// remaining recipients; a `StorageException` still propagates to the caller.
			notificationContext.getLogger().error("Email sending failed: " + e.getMessage(), e);
		}
	}
}
