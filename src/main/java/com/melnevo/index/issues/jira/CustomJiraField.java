package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom field of Jira to synchronize: its name as configured, its ID in Jira (e.g. "customfield_10010") and whether
 * its content is a user.
 */
public class CustomJiraField {

	/** The name of the field. */
	private final String name;

	/** The ID of the field in Jira. */
	private final String fieldId;

	/** Whether the content of the field is a user. */
	private final boolean isUser;

	/** Constructor. */
	public CustomJiraField(String name, String fieldId, boolean isUser) {
		this.name = name;
		this.fieldId = fieldId;
		this.isUser = isUser;
	}

	/** Returns the name of the field. */
	public String getName() {
		return name;
	}

	/** Returns the ID of the field in Jira. */
	public String getFieldId() {
		return fieldId;
	}

	/** Returns whether the content of the field is a user. */
	public boolean isUser() {
		return isUser;
	}

	/** Returns the names of the given fields, in their order. */
	public static List<String> getNames(List<CustomJiraField> fields) {
		List<String> names = new ArrayList<>(fields.size());
		for (CustomJiraField field : fields) {
			names.add(field.getName());
		}
		return names;
	}

	/** Returns the Jira IDs of the given fields, in their order. */
	public static List<String> getFieldIds(List<CustomJiraField> fields) {
		List<String> fieldIds = new ArrayList<>(fields.size());
		for (CustomJiraField field : fields) {
			fieldIds.add(field.getFieldId());
		}
		return fieldIds;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + " (" + fieldId + ")";
	}
}
