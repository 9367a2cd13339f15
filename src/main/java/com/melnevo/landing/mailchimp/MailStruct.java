/*
 * Email object of a subscribe request; its three fields become JSON keys.
 */
package com.melnevo.landing.mailchimp;

@SuppressWarnings("unused")
public class MailStruct {

	private final String email;

	private final String euid;

	private final String leid;

	public MailStruct(String email, String euid, String leid) {
		this.email = email;
		this.euid = euid;
		this.leid = leid;
	}
}
