// Stand-in for com.polarion.alm.ws.client.types.projects.User of the Polarion web-service client (not on Maven Central).
package com.polarion.alm.ws.client.types.projects;

/** A Polarion user, as referenced by work items. */
public class User {

	private String id;

	/** Creates an empty user. */
	public User() {
	}

	/** Creates a user with the given ID. */
	public User(String id) {
		this.id = id;
	}

	/** Returns the user's ID. */
	public String getId() {
		return id;
	}
}
