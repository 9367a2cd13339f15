package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Capsules (a part of) a Jira issue as JSON. Is used to directly deserialize the issue with Jackson.
 */
/* package */class JiraJsonIssue implements Serializable {

	/**
	 * The issue must be Serializable because the history replay clones MelnevoIssue by
	 * serialization.
	 */
	public static final long serialVersionUID = 1L;

	/** The key of the Field in Jira when referring to the project-key value. */
	static final String PROJECT_KEY = "project";

	@JsonProperty("key")
	public String key;

	@JsonProperty("fields")
	public Fields fields;

	@JsonProperty("changelog")
	public ChangeLog changeLog;

	/** Holds a subset of the field values. */
	public static class Fields {

		@JsonProperty("summary")
		public String summary;

		@JsonProperty("assignee")
		public User assignee;

		@JsonProperty("reporter")
		public User reporter;

		@JsonProperty("description")
		public String description;

		@JsonProperty("created")
		public Date created;

		@JsonProperty("updated")
		public Date updated;

		@JsonProperty("issuetype")
		public IssueType issueType;

		@JsonProperty("issuelinks")
		public List<IssueLink> issueLinks;

		@JsonProperty("priority")
		public Priority priority;

		@JsonProperty("status")
		public Status status;

		@JsonProperty("resolution")
		public Resolution resolution;

		@JsonProperty("fixVersions")
		public List<FixVersion> fixVersions;

		@JsonProperty("components")
		public List<Component> components;

		@JsonProperty("labels")
		public List<String> labels;

		/** The field name under which the labels are stored. */
		public static final String LABELS_FIELD_NAME = "Labels";
	}

	/** Subclasses will have a name. */
	public static abstract class FieldWithName {
		@JsonProperty("name")
		public String name;
	}

	/**
	 * The FIELD_NAME constants are the display names under which toIssue stores these values as
	 * additional fields.
	 */
	public static class Resolution extends FieldWithName {
		public static final String FIELD_NAME = "Resolution";
		public static final String UNRESOLVED = "Unresolved";
	}

	public static class Priority extends FieldWithName {
		public static final String FIELD_NAME = "Priority";

		@JsonProperty("id")
		public String id;
	}

	public static class FixVersion extends FieldWithName {
		public static final String FIELD_NAME = "Fix Version";
	}

	public static class Component extends FieldWithName {
		public static final String FIELD_NAME = "Component";
	}

	/** Jira issue types. */
	public static class IssueType extends FieldWithName {
		public static final String FIELD_NAME = "Type";

		@JsonProperty("description")
		public String description;

		@JsonProperty("id")
		public String id;
	}

	/** Jira issue links. */
	public static class IssueLink extends FieldWithName {
		@JsonProperty("id")
		public String id;

		@JsonProperty("type")
		public IssueLinkType type;

		@JsonProperty("inwardIssue")
		public JiraJsonIssue inwardIssue;
	}

	/** Jira issue link types. */
	public static class IssueLinkType extends FieldWithName {

		@JsonProperty("inward")
		public String inward;
	}

	/** JSON user representation. */
	public static class User extends FieldWithName {
		@JsonProperty("displayName")
		public String displayName;

		@JsonProperty("active")
		public boolean active;
	}

	/** JSON status representation. */
	public static class Status extends FieldWithName {
		@JsonProperty("description")
		public String description;
	}

	/** The change log which contains all {@link HistoryEntry}s. */
	public static class ChangeLog {
		@JsonProperty("histories")
		public HistoryEntry[] histories;
	}

	/** All {@link HistoryChangeItem}s with their creation date. */
	public static class HistoryEntry {
		@JsonProperty("created")
		public Date created;

		@JsonProperty("items")
		public HistoryChangeItem[] items;

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "HistoryEntry [created=" + created + ", items=" + Arrays.toString(items) + "]";
		}

		/**
		 * Merges the history entry in this object.
		 *
		 * @param history {@link HistoryEntry}
		 */
		public void mergeIn(HistoryEntry history) {
			// The merged items are appended after the existing ones, so when both change the same
			// field, the item from the merged entry is applied last.
			int oldItemsSize = items.length;
			items = Arrays.copyOf(items, oldItemsSize + history.items.length);
			System.arraycopy(history.items, 0, items, oldItemsSize, history.items.length);
		}
	}

	/** One item that changed in a history entry. */
	public static class HistoryChangeItem {
		@JsonProperty("field")
		public String field;

		@JsonProperty("fieldtype")
		public String fieldType;

		@JsonProperty("fromString")
		public String fromString;

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "HistoryChangeItem [field=" + field + ", fieldtype=" + fieldType + ", fromString=" + fromString
					+ "]";
		}
	}

	/**
	 * Transforms the given issue to a {@link MelnevoIssue} object, using the current state of the object.
	 *
	 * @param url URL to use for the issue
	 * @param customFieldNames the names of the custom fields
	 * @param customFieldValues the values of the custom fields
	 */
	public MelnevoIssue toIssue(String url, ArrayList<String> customFieldNames, ArrayList<String> customFieldValues) {
		Fields jiraIssueFields = fields;
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}

		List<String> additionalFieldNames = new ArrayList<>();
		List<String> additionalFieldValues = new ArrayList<>();

		additionalFieldNames.add(PROJECT_KEY);
		// The project is the part of the key before the first "-"; for example "ABC-12" gives
		// "ABC". A key without "-" gives the whole key.
		additionalFieldValues.add(key.split("-")[0]);

		if (jiraIssueFields.issueType != null) {
			additionalFieldNames.add(IssueType.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.issueType.name);
		}
		if (jiraIssueFields.priority != null) {
			additionalFieldNames.add(Priority.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.priority.name);
		}

		if (jiraIssueFields.resolution == null) {
			// This writes into the deserialized fields object, so the resolution stays set to
			// Unresolved on this instance after the call.
			jiraIssueFields.resolution = new Resolution();
			jiraIssueFields.resolution.name = Resolution.UNRESOLVED;
		}
		// resolution is always set (to unresolved at the latest), so we set the value here
		additionalFieldNames.add(Resolution.FIELD_NAME);
		additionalFieldValues.add(jiraIssueFields.resolution.name);

		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.fixVersions)) {
			additionalFieldNames.add(FixVersion.FIELD_NAME);
			additionalFieldValues.add(StringUtils.concat(
					CollectionUtils.map(jiraIssueFields.fixVersions,
							(fixVersion -> fixVersion.name)), ","));
		}
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.components)) {
			additionalFieldNames.add(Component.FIELD_NAME);
			additionalFieldValues.add(StringUtils.concat(
					CollectionUtils.map(jiraIssueFields.components,
							(component -> component.name)), ","));
		}
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.labels)) {
			additionalFieldNames.add(Fields.LABELS_FIELD_NAME);
			additionalFieldValues.add(StringUtils.concat(jiraIssueFields.labels, ","));
		}

		// The custom fields always come after the built-in additional fields, and both lists grow
		// in step so names and values share indices.
		additionalFieldNames.addAll(customFieldNames);
		additionalFieldValues.addAll(customFieldValues);

		boolean closed = !jiraIssueFields.resolution.name.equals(Resolution.UNRESOLVED);

		return new MelnevoIssue(key, StringUtils.emptyIfNull(jiraIssueFields.summary),
				getNameOrEmpty(jiraIssueFields.assignee), getNameOrEmpty(jiraIssueFields.reporter),
				StringUtils.emptyIfNull(jiraIssueFields.description), getTimeOrZero(jiraIssueFields.created),
				getTimeOrZero(jiraIssueFields.updated), getNameOrEmpty(jiraIssueFields.status), closed, url,
				additionalFieldNames, additionalFieldValues, getParentIdOrNull(jiraIssueFields.issueLinks));
	}

	/**
	 * Returns the link to another ID if an inward issue link is of type "parent", <code>null</code> otherwise.
	 */
	private static String getParentIdOrNull(List<IssueLink> issueLinks) {
		if (issueLinks == null) {
			return null;
		}

		for (IssueLink issueLink : issueLinks) {
			// The link type name must be exactly "Parent", and the first matching link wins.
			if (issueLink.type.name.equals("Parent") && issueLink.inwardIssue != null) {
				return issueLink.inwardIssue.key;
			}
		}

		return null;
	}

	/** Returns the name of a field that has a name, or the empty string. */
	private static String getNameOrEmpty(FieldWithName field) {
		if (field == null) {
			return "";
		}
		return StringUtils.emptyIfNull(field.name);
	}

	/** Returns 0 if there is no time, otherwise the time that it represents. */
	private static long getTimeOrZero(Date date) {
		// A missing date becomes 0, which processIssueHistory treats as earlier than any positive
		// boundary.
		if (date == null) {
			return 0;
		}
		return date.getTime();
	}
}
