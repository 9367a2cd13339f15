package com.melnevo.index.notifications;

/** Signals that a notification rule cannot be evaluated, e.g. because it names an unknown metric. */
public class InvalidNotificationRuleException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor with the invalid rule and the reason. */
	public InvalidNotificationRuleException(INotificationRule rule, String message) {
		super("Invalid notification rule '" + rule.getRuleName() + "': " + message);
	}
}
