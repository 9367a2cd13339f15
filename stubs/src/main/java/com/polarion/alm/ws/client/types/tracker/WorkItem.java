// Stand-in for com.polarion.alm.ws.client.types.tracker.WorkItem of the Polarion web-service client (not on Maven Central).
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.User;

import java.util.Calendar;

/**
 * A Polarion work item with the fields Melnevo reads. Fields not fetched from the server are null, as in the
 * web-service client.
 */
public class WorkItem {

	private String uri;
	private String id;
	private EnumOptionId type;
	private Text description;
	private User[] assignee;
	private Category[] categories;
	private LinkedWorkItem[] linkedWorkItems;
	private LinkedWorkItem[] linkedWorkItemsDerived;
	private Custom[] customFields;
	private Calendar updated;
	private String moduleURI;

	/** Creates an empty work item. */
	public WorkItem() {
	}

	/** Creates a work item with its URI, ID, type and last update. */
	public WorkItem(String uri, String id, EnumOptionId type, Calendar updated) {
		this.uri = uri;
		this.id = id;
		this.type = type;
		this.updated = updated;
	}

	/** Returns the URI. */
	public String getUri() {
		return uri;
	}

	/** Returns the ID, e.g. "PROJ-12". */
	public String getId() {
		return id;
	}

	/** Returns the type. */
	public EnumOptionId getType() {
		return type;
	}

	/** Returns the description. */
	public Text getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(Text description) {
		this.description = description;
	}

	/** Returns the assignees. */
	public User[] getAssignee() {
		return assignee;
	}

	/** Sets the assignees. */
	public void setAssignee(User[] assignee) {
		this.assignee = assignee;
	}

	/** Returns the categories. */
	public Category[] getCategories() {
		return categories;
	}

	/** Sets the categories. */
	public void setCategories(Category[] categories) {
		this.categories = categories;
	}

	/** Returns the links from this work item to others. */
	public LinkedWorkItem[] getLinkedWorkItems() {
		return linkedWorkItems;
	}

	/** Sets the links from this work item to others. */
	public void setLinkedWorkItems(LinkedWorkItem[] linkedWorkItems) {
		this.linkedWorkItems = linkedWorkItems;
	}

	/** Returns the links from other work items to this one. */
	public LinkedWorkItem[] getLinkedWorkItemsDerived() {
		return linkedWorkItemsDerived;
	}

	/** Sets the links from other work items to this one. */
	public void setLinkedWorkItemsDerived(LinkedWorkItem[] linkedWorkItemsDerived) {
		this.linkedWorkItemsDerived = linkedWorkItemsDerived;
	}

	/** Returns the custom field values. */
	public Custom[] getCustomFields() {
		return customFields;
	}

	/** Sets the custom field values. */
	public void setCustomFields(Custom[] customFields) {
		this.customFields = customFields;
	}

	/** Returns the time of the last update. */
	public Calendar getUpdated() {
		return updated;
	}

	/** Returns the URI of the document (module) that contains the work item, or null. */
	public String getModuleURI() {
		return moduleURI;
	}

	/** Sets the URI of the containing document. */
	public void setModuleURI(String moduleURI) {
		this.moduleURI = moduleURI;
	}
}
