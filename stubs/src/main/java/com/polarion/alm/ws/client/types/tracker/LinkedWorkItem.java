// Stand-in for com.polarion.alm.ws.client.types.tracker.LinkedWorkItem of the Polarion web-service client (not on Maven Central).
package com.polarion.alm.ws.client.types.tracker;

/** A link from a Polarion work item to another one: the link role and the URI of the linked work item. */
public class LinkedWorkItem {

	private EnumOptionId role;
	private String workItemURI;

	/** Creates an empty link. */
	public LinkedWorkItem() {
	}

	/** Creates the link. */
	public LinkedWorkItem(EnumOptionId role, String workItemURI) {
		this.role = role;
		this.workItemURI = workItemURI;
	}

	/** Returns the link role. */
	public EnumOptionId getRole() {
		return role;
	}

	/** Returns the URI of the linked work item. */
	public String getWorkItemURI() {
		return workItemURI;
	}
}
