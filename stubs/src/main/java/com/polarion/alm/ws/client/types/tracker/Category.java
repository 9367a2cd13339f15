// Stand-in for com.polarion.alm.ws.client.types.tracker.Category of the Polarion web-service client (not on Maven Central).
package com.polarion.alm.ws.client.types.tracker;

/** A category a Polarion work item is filed under. */
public class Category {

	private String id;
	private String name;

	/** Creates an empty category. */
	public Category() {
	}

	/** Creates the category. */
	public Category(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Returns the ID. */
	public String getId() {
		return id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
