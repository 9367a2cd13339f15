/*
 * JSON error body of the API; name identifies the error kind.
 */
package com.melnevo.landing.mailchimp;

public class MailchimpErrorMessage {
	public String status;
	public int code;
	public String name;
	public String error;
}
