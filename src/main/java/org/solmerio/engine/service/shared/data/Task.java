package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A task of a project: a piece of work with a subject, a description, an author
 * and an assignee, a status and resolution, the findings it refers to, tags and
 * a list of comments. Tasks are stored in the project's task index (by Java
 * serialization) and exchanged with clients as JSON.
 */
@ExportToJavaScript
public class Task implements Serializable {

	/** Version of this class for serializability. */
	private static final long serialVersionUID = 1L;

	/** The id of the task, unique within the project. */
	@JsonProperty("id")
	private int id;

	/** The subject (title) of the task. */
	@JsonProperty("subject")
	private String subject;

	/** The user name of the author. */
	@JsonProperty("author")
	private @Nullable String author;

	/** The description of the task. */
	@JsonProperty("description")
	private String description;

	/** The user name of the assignee; may be null. */
	@JsonProperty("assignee")
	private @Nullable String assignee;

	/** The creation timestamp. */
	@JsonProperty("created")
	private long created;

	/** The timestamp of the last update. */
	@JsonProperty("updated")
	private long updated;

	/** The user name of the user who last updated the task. */
	@JsonProperty("updatedBy")
	private @Nullable String updatedBy;

	/** The status of the task. */
	@JsonProperty("status")
	private @Nullable ETaskStatus status;

	/** The resolution of the task. */
	@JsonProperty("resolution")
	private @Nullable ETaskResolution resolution;

	/** The findings the task refers to; may be null (e.g. in summary listings). */
	@JsonProperty("findings")
	private List<FindingIdWithBranch> findings;

	/** The tags of the task. */
	@JsonProperty("tags")
	private List<String> tags;

	/** The comments on the task; may be null. */
	@JsonProperty("comments")
	private @Nullable List<Comment> comments;

	/** The timestamp of the last change of the status. */
	@JsonProperty("lastStatusUpdate")
	private long lastStatusUpdate;

	/** Constructor (also used by Jackson). Null timestamps count as 0, null findings and tags as none. */
	@JsonCreator
	public Task(@JsonProperty("id") int id, @JsonProperty("subject") String subject,
			@JsonProperty("author") String author, @JsonProperty("description") String description,
			@JsonProperty("assignee") String assignee, @JsonProperty("created") Long created,
			@JsonProperty("updated") Long updated, @JsonProperty("status") ETaskStatus status,
			@JsonProperty("resolution") ETaskResolution resolution,
			@JsonProperty("findings") Collection<FindingIdWithBranch> findings,
			@JsonProperty("tags") Collection<String> tags, @JsonProperty("lastStatusUpdate") Long lastStatusUpdate) {
		this.id = id;
		this.subject = subject;
		this.author = author;
		this.description = description;
		this.assignee = assignee;
		this.created = toPrimitive(created);
		this.updated = toPrimitive(updated);
		this.status = status;
		this.resolution = resolution;
		this.findings = findings == null ? new ArrayList<>() : new ArrayList<>(findings);
		this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
		this.lastStatusUpdate = toPrimitive(lastStatusUpdate);
	}

	/** Copy constructor. Lists are copied, comments are shared. */
	public Task(Task other) {
		this(other.id, other.subject, other.author, other.description, other.assignee, other.created, other.updated,
				other.status, other.resolution, other.findings, other.tags, other.lastStatusUpdate);
		this.updatedBy = other.updatedBy;
		this.comments = copyOrNull(other.comments);
	}

	/** Returns 0 for null. */
	private static long toPrimitive(Long value) {
		if (value == null) {
			return 0;
		}
		return value;
	}

	/** Returns a modifiable copy of the collection, or null for null. */
	private static <T> List<T> copyOrNull(Collection<T> collection) {
		if (collection == null) {
			return null;
		}
		return new ArrayList<>(collection);
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the id. */
	public int getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(int id) {
		this.id = id;
	}

	/** Returns the subject. */
	public String getSubject() {
		return subject;
	}

	/** Returns the author's user name. */
	public String getAuthor() {
		return author;
	}

	/** Sets the author's user name. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Returns the assignee's user name (may be null). */
	public String getAssignee() {
		return assignee;
	}

	/** Returns the creation timestamp. */
	public long getCreated() {
		return created;
	}

	/** Sets the creation timestamp. */
	public void setCreated(long created) {
		this.created = created;
	}

	/** Returns the timestamp of the last update. */
	public long getUpdated() {
		return updated;
	}

	/** Sets the timestamp of the last update. */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Returns the user name of the user who last updated the task. */
	public String getUpdatedBy() {
		return updatedBy;
	}

	/** Sets the user name of the user who last updated the task. */
	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	/** Returns the status. */
	public ETaskStatus getStatus() {
		return status;
	}

	/** Sets the status. */
	public void setStatus(ETaskStatus status) {
		this.status = status;
	}

	/** Returns the resolution. */
	public ETaskResolution getResolution() {
		return resolution;
	}

	/** Sets the resolution. */
	public void setResolution(ETaskResolution resolution) {
		this.resolution = resolution;
	}

	/** Returns the findings the task refers to (may be null). */
	public List<FindingIdWithBranch> getFindings() {
		return findings;
	}

	/** Sets the findings the task refers to (null is allowed). */
	public void setFindings(List<FindingIdWithBranch> findings) {
		this.findings = findings;
	}

	/** Returns the ids of the findings the task refers to (empty if there are none). */
	public List<String> getFindingIds() {
		List<String> findingIds = new ArrayList<>();
		if (findings != null) {
			for (FindingIdWithBranch finding : findings) {
				findingIds.add(finding.getFindingId());
			}
		}
		return findingIds;
	}

	/** Returns the tags. */
	public List<String> getTags() {
		return tags;
	}

	/** Returns the comments (may be null). */
	public List<Comment> getComments() {
		return comments;
	}

	/** Sets the comments (null is allowed). */
	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	/**
	 * Appends a new comment and returns it.
	 *
	 * @param changeComment
	 *            whether the comment documents a change of the task rather than
	 *            being text written by a user
	 */
	public Comment addComment(String author, long date, String text, boolean changeComment) {
		if (comments == null) {
			comments = new ArrayList<>();
		}
		Comment comment = new Comment(author, date, text, changeComment);
		comments.add(comment);
		return comment;
	}

	/** Returns the timestamp of the last status change. */
	public long getLastStatusUpdate() {
		return lastStatusUpdate;
	}

	/** Sets the timestamp of the last status change. */
	public void setLastStatusUpdate(long lastStatusUpdate) {
		this.lastStatusUpdate = lastStatusUpdate;
	}

	/** A comment on a task. */
	@ExportToJavaScript
	public static class Comment implements Serializable {

		/** Version of this class for serializability. */
		private static final long serialVersionUID = 1L;

		/** The user name of the comment's author. */
		@JsonProperty("author")
		private final String author;

		/** The timestamp of the comment. */
		@JsonProperty("date")
		private final long date;

		/** The text of the comment. */
		@JsonProperty("text")
		private final String text;

		/** Whether the comment documents a change of the task instead of being written by a user. */
		@JsonProperty("changeComment")
		private final boolean changeComment;

		/** Constructor (also used by Jackson). */
		@JsonCreator
		public Comment(@JsonProperty("author") String author, @JsonProperty("date") long date,
				@JsonProperty("text") String text, @JsonProperty("changeComment") boolean changeComment) {
			this.author = author;
			this.date = date;
			this.text = text;
			this.changeComment = changeComment;
		}

		/** Copy constructor. */
		public Comment(Comment other) {
			this(other.author, other.date, other.text, other.changeComment);
		}

		/** Returns the user name of the author. */
		public String getAuthor() {
			return author;
		}
	}
}
