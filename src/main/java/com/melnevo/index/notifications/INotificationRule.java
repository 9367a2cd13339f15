package com.melnevo.index.notifications;

/** A rule a user defines to be notified (by mail) about certain events of the analyzed commits. */
public interface INotificationRule {

	/** Returns the name the user gave the rule. */
	String getRuleName();
}
