/*
 * Request for a list's interest groupings, holding the API key and the list id under the field
 * name id.
 */
package com.melnevo.landing.mailchimp;

@SuppressWarnings("unused")
class InterestGroupsRequest extends MailChimpRequestBase {

	private final String id;

	public InterestGroupsRequest(String apiKey, String listId) {
		this.apikey = apiKey;
		this.id = listId;
	}

	@Override
	public String getAPIEndPoint() {
		return "lists/interest-groupings";
	}

}
