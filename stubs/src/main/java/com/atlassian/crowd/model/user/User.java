// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.model.user;

/** A user on the Crowd server. */
public interface User {

	/** Returns the user name. */
	String getName();

	/** Returns the first name. */
	String getFirstName();

	/** Returns the last name. */
	String getLastName();

	/** Returns the e-mail address. */
	String getEmailAddress();

	/** Returns the ID of the user in the external directory. */
	String getExternalId();
}
