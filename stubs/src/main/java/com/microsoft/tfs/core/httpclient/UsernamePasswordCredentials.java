// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient;

/** User name and password. */
public class UsernamePasswordCredentials {

	private final String username;

	private final String password;

	/** Constructor. */
	public UsernamePasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password. */
	public String getPassword() {
		return password;
	}
}
