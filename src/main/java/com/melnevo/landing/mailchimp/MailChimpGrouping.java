/*
 * Interest grouping sent inside a subscribe request: a grouping id plus the group names chosen
 * within it.
 */
package com.melnevo.landing.mailchimp;

public class MailChimpGrouping {

	@SuppressWarnings("unused")
	private final String id;

	@SuppressWarnings("unused")
	private final String[] groups;

	public MailChimpGrouping(String id, String... groups) {
		this.id = id;
		this.groups = groups;
	}
}
