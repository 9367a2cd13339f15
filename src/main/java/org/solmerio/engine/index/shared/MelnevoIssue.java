package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Representation of an issue from an issue tracker.
 */
@ExportToJavaScript
public class MelnevoIssue implements Serializable, Comparable<MelnevoIssue> {

	/** Version id for serialization. */
	private static final long serialVersionUID = 1;

	/** The ID of the issue. */
	@JsonProperty("id")
	private final String id;

	/** The subject / summary of the issue. */
	@JsonProperty("subject")
	private String subject;

	/** The user assigned to the issue. */
	@JsonProperty("assignee")
	private String assignee;

	/** The user who originated the issue. */
	@JsonProperty("author")
	private String author;

	/** The description / body of the issue. */
	@JsonProperty("description")
	private String description;

	/** Creation timestamp in milliseconds from epoch. */
	@JsonProperty("created")
	private final long created;

	/** Timestamp of last update in milliseconds from epoch. */
	@JsonProperty("updated")
	private long updated;

	/** URL to the issue in the external issue tracker. */
	@JsonProperty("url")
	private final String url;

	/** Names of additional fields. */
	@JsonProperty("additionalFieldNames")
	private final ArrayList<String> additionalFieldNames;

	/** Values of additional fields. */
	@JsonProperty("additionalFieldValues")
	private final ArrayList<String> additionalFieldValues;

	/** Status of the issue. */
	@JsonProperty("status")
	private String status;

	/** True if the issue is closed, false otherwise. */
	@JsonProperty("closed")
	private boolean closed;

	/** ID of the parent issue, empty string if not present. */
	@JsonProperty("parentId")
	private final String parentId;

	/**
	 * The copy constructor.
	 */
	public MelnevoIssue(MelnevoIssue issue) {
		this.id = issue.id;
		this.subject = issue.subject;
		this.assignee = issue.assignee;
		this.author = issue.author;
		this.description = issue.description;
		this.created = issue.created;
		this.updated = issue.updated;
		this.status = issue.status;
		this.closed = issue.closed;
		this.url = issue.url;
		// The field lists are copied so that setCustomField on this copy never changes the source
		// issue.
		this.additionalFieldNames = new ArrayList<>(issue.additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(issue.additionalFieldValues);
		this.parentId = issue.parentId;
	}

	/**
	 * Constructor.
	 */
	@JsonCreator
	public MelnevoIssue(@JsonProperty("id") String id, @JsonProperty("subject") String subject,
			@JsonProperty("assignee") String assignee, @JsonProperty("author") String author,
			@JsonProperty("description") String description, @JsonProperty("created") long created,
			@JsonProperty("updated") long updated, @JsonProperty("status") String status,
			@JsonProperty("closed") boolean closed, @JsonProperty("url") String url,
			@JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
			@JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
			@JsonProperty("parentId") String parentId) {
		// Rejects null and the empty string alike; every other text field is instead normalized to
		// the empty string, so only the ID can fail construction.
		CCSMAssert.isFalse(StringUtils.isEmpty(id), "An issue's ID must not be null or the empty string");
		this.id = id;
		this.subject = StringUtils.emptyIfNull(subject);
		this.assignee = StringUtils.emptyIfNull(assignee);
		this.author = StringUtils.emptyIfNull(author);
		this.description = StringUtils.emptyIfNull(description);
		this.created = created;
		this.updated = updated;
		this.status = StringUtils.emptyIfNull(status);
		this.closed = closed;
		this.url = StringUtils.emptyIfNull(url);
		// Names and values are matched by index, so equal length is what keeps
		// getAdditionalFieldValue and setCustomField pairing each name with its own value. A null
		// list fails here with an exception before any copy is made.
		CCSMAssert.isTrue(additionalFieldNames.size() == additionalFieldValues.size(),
				"Lists for names and values of additional fields must have same length");
		// Copying into fresh lists lets later setCustomField calls grow them without touching the
		// caller's lists, and works for unmodifiable inputs.
		this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(additionalFieldValues);
		this.parentId = StringUtils.emptyIfNull(parentId);
	}

	/** Convenience constructor. */
	public MelnevoIssue(String id, long created) {
		CCSMAssert.isFalse(StringUtils.isEmpty(id), "An issue's ID must not be null or the empty string");
		this.id = id;
		this.subject = "";
		this.assignee = "";
		this.author = "";
		this.description = "";
		this.created = created;
		// A new issue counts as last updated at its creation time, so with created 1000 the value
		// of updated is also 1000.
		this.updated = created;
		// The closed field is not assigned and keeps its default of false.
		this.status = "";
		this.url = "";
		this.additionalFieldNames = new ArrayList<>();
		this.additionalFieldValues = new ArrayList<>();
		this.parentId = "";
	}

	/** The issue ID. */
	public String getId() {
		return id;
	}

	/** The subject / summary of the issue. */
	public String getSubject() {
		return subject;
	}

	/** The user assigned to the issue. */
	public String getAssignee() {
		return assignee;
	}

	/** The user who originated the issue. */
	public String getAuthor() {
		return author;
	}

	/** The description of the issue. */
	public String getDescription() {
		return description;
	}

	/** Creation timestamp in milliseconds from epoch. */
	public long getCreated() {
		return created;
	}

	/** Timestamp of last update in milliseconds from epoch. */
	public long getUpdated() {
		return updated;
	}

	/** Status of the issue. */
	public String getStatus() {
		return status;
	}

	/** True if the issue is closed, false otherwise. */
	public boolean isClosed() {
		return closed;
	}

	/** URL to the issue in the external issue tracker. */
	public String getUrl() {
		return url;
	}

	/** Names of additional fields. */
	public UnmodifiableList<String> getAdditionalFieldNames() {
		// Callers get a read-only view; setCustomField is the only way to change these entries.
		return CollectionUtils.asUnmodifiable(additionalFieldNames);
	}

	/** Values of additional fields. */
	public UnmodifiableList<String> getAdditionalFieldValues() {
		return CollectionUtils.asUnmodifiable(additionalFieldValues);
	}

	/** Get additional field by name. */
	public String getAdditionalFieldValue(String fieldName) {
		// Linear scan in insertion order; since setCustomField never adds a duplicate name, at
		// most one entry matches. A null fieldName throws, and an unknown name yields null rather
		// than the empty string.
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			if (fieldName.contentEquals(additionalFieldNames.get(i))) {
				return additionalFieldValues.get(i);
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Issue [id=" + id + ", subject=" + subject + ", assignee=" + assignee + ", author=" + author
				+ ", description=" + description + ", created=" + created + ", updated=" + updated + ", url=" + url
				+ ", additionalFieldNames=" + additionalFieldNames + ", additionalFieldValues=" + additionalFieldValues
				+ ", status=" + status + ", closed=" + closed + ", parentId=" + parentId + "]";
	}

	/** {@inheritDoc} */
	@Override
	public final int hashCode() {
		// Covers every mutable field, so changing an issue through a setter changes its hash; an
		// issue used as a hash key must not be modified while it is stored.
		return Objects.hash(id, subject, assignee, author, description, created, updated, url, additionalFieldNames,
				additionalFieldValues, status, closed, parentId);
	}

	/** {@inheritDoc} */
	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// Because equals and hashCode are final, subclasses cannot break symmetry with this
		// instanceof check.
		if (!(other instanceof MelnevoIssue)) {
			return false;
		}
		MelnevoIssue that = (MelnevoIssue) other;
		return Objects.equals(id, that.id) && Objects.equals(subject, that.subject)
				&& Objects.equals(assignee, that.assignee) && Objects.equals(author, that.author)
				&& Objects.equals(description, that.description) && created == that.created && updated == that.updated
				&& Objects.equals(url, that.url) && Objects.equals(additionalFieldNames, that.additionalFieldNames)
				&& Objects.equals(additionalFieldValues, that.additionalFieldValues)
				&& Objects.equals(status, that.status) && closed == that.closed
				&& Objects.equals(parentId, that.parentId);
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MelnevoIssue other) {
		// Orders by ID only, so two issues with the same ID but different content compare as 0
		// while equals returns false.
		return this.id.compareTo(other.id);
	}

	/** Set the subject / summary of the issue. */
	public void setSubject(String subject) {
		// Unlike the constructors, the setters store null as given, so getters may return null
		// after a setter call.
		this.subject = subject;
	}

	/** Set the user assigned to the issue. */
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	/** Set the user who originated the issue. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Set the description of the issue. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Set timestamp of last update in milliseconds from epoch. */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Set status of the issue. */
	public void setStatus(String status) {
		this.status = status;
	}

	/** Set to true if the issue is closed, false otherwise. */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * Adds or modifies a custom field.
	 */
	public void setCustomField(String name, String value) {
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			// Comparing stored name to the argument means a null name never matches and is
			// appended as a new entry.
			if (additionalFieldNames.get(i).equals(name)) {
				// an existing entry is updated
				additionalFieldValues.set(i, value);
				return;
			}
		}

		// otherwise add new entry
		additionalFieldNames.add(name);
		// Names and values are appended together, so both lists keep the same length.
		additionalFieldValues.add(value);
	}

	/** ID of the parent issue, empty string if not present. */
	public String getParentId() {
		return parentId;
	}
}
