/*
 * Base request: subclasses name an endpoint, and apikey also picks the host.
 */
package com.melnevo.landing.mailchimp;

abstract class MailChimpRequestBase {

	@SuppressWarnings("unused")
	protected String apikey;

	public abstract String getAPIEndPoint();
}
