/*
 * Body of a list subscribe call: the list id, the address wrapped in an email object, double
 * opt-in switched off and the groupings placed under merge_vars.
 */
package com.melnevo.landing.mailchimp;

import java.util.HashMap;

public class SubscribeRequest extends MailChimpRequestBase {

	@SuppressWarnings("unused")
	private final String id;

	@SuppressWarnings("unused")
	private final MailStruct email;

	@SuppressWarnings("unused")
	private final boolean double_optin = false;

	@SuppressWarnings("unused")
	private final HashMap<String, Object> merge_vars = new HashMap<>();

	public SubscribeRequest(String apiKey, String listId, String email, MailChimpGrouping... groupings) {
		this.apikey = apiKey;
		this.id = listId;
		// The same address is passed as email, euid and leid.
		this.email = new MailStruct(email, email, email);
		this.merge_vars.put("groupings", groupings);
	}

	@Override
	public String getAPIEndPoint() {
		return "lists/subscribe";
	}

}
