// Stand-in for com.polarion.alm.ws.client.types.tracker.EnumOptionId of the Polarion web-service client (not on Maven Central).
package com.polarion.alm.ws.client.types.tracker;

/** The ID of an option of a Polarion enumeration, e.g. a work item type, status or link role. */
public class EnumOptionId {

	private String id;

	/** Creates an empty option ID. */
	public EnumOptionId() {
	}

	/** Creates the option ID. */
	public EnumOptionId(String id) {
		this.id = id;
	}

	/** Returns the ID. */
	public String getId() {
		return id;
	}
}
