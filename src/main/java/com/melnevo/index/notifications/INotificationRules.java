package com.melnevo.index.notifications;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The notification rules of one user, of one kind.
 *
 * @param <T>
 *            the type of the rules
 */
public interface INotificationRules<T extends INotificationRule> {

	/** Returns the rules. */
	UnmodifiableList<T> getRules();
}
