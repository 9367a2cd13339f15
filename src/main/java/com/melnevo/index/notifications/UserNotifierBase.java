package com.melnevo.index.notifications;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Notifies all users who provide corresponding notification rules.
 *
 * @param <T>
 *            the type of notification rules used in this notifier.
 */
public abstract class UserNotifierBase<T extends INotificationRules<?>> extends NotifierBase {

	/** Constructor */
	public UserNotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	public void checkRulesAndNotify() throws StorageException {
		// Initialization must run before the entries are processed, because processRules may
		// depend on state it sets up.
		initialize();

		sendMailsToQualifyingUsers();
	}

	/** Initializes the notifier in order to send emails */
	protected abstract void initialize() throws StorageException;

	/** Retrieves all users with notification rules (together with their rules) for the current project */
	protected abstract PairList<String, T> getAllNotificationEntries() throws StorageException;

	/** Retrieve all rules for a user and, if rules are satisfied, sends an email */
	protected abstract void processRules(User user, T rules) throws StorageException;

	/** Retrieves all user-aliases and compares the permissions of corresponding users for the current project */
	protected void sendMailsToQualifyingUsers() throws StorageException {
		PairList<String, T> allNotificationEntries = getAllNotificationEntries();
		for (int i=0;i<allNotificationEntries.size();i++) {
			String username = allNotificationEntries.getFirst(i);
			// Entries are keyed by username or alias. Resolution may return null, which
			// mayAccessProject rejects.
			User user = userAliasLookup.resolveAliasToUser(username);
			String projectName = notificationContext.getProjectName();
			// Rules are evaluated only for users who may read the project, so mails never reveal
			// data from projects the user cannot see.
			if (mayAccessProject(user, projectName)) {
				processRules(user, allNotificationEntries.getSecond(i));
			}
		}
	}
}
