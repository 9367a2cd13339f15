package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.FindingIdWithBranch;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Extends the Task with resolved user information
 */
@ExportToJavaScript
public class ResolvedTask extends Task {

	/** Constant <code>RESOLVED_AUTHOR_PROPERTY="resolvedAuthor"</code> */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";
	/**
	 * Constant
	 * <code>RESOLVED_ASSIGNEE_PROPERTY="resolvedAssignee"</code>
	 */
	private static final String RESOLVED_ASSIGNEE_PROPERTY = "resolvedAssignee";
	/**
	 * Constant
	 * <code>RESOLVED_UPDATED_BY_PROPERTY="resolvedUpdatedBy"</code>
	 */
	private static final String RESOLVED_UPDATED_BY_PROPERTY = "resolvedUpdatedBy";
	/**
	 * Constant <code>OPEN_FINDINGS_COUNT_PROPERTY="openFindingsCount"</code>
	 */
	private static final String OPEN_FINDINGS_COUNT_PROPERTY = "openFindingsCount";
	/**
	 * Constant
	 * <code>RESOLVED_FINDINGS_COUNT_PROPERTY="resolvedFindingsCount"</code>
	 */
	private static final String RESOLVED_FINDINGS_COUNT_PROPERTY = "resolvedFindingsCount";
	/**
	 * Constant
	 * <code>BLACKLISTED_FINDINGS_COUNT_PROPERTY="blacklistedFindingsCount"</code>
	 */
	private static final String BLACKLISTED_FINDINGS_COUNT_PROPERTY = "blacklistedFindingsCount";

	/** Constant <code>serialVersionUID=1L</code> */
	private static final long serialVersionUID = 1L;
	/** The resolved author of the task. */
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final User resolvedAuthor;

	/** The resolved assignee of the task. */
	@JsonProperty(RESOLVED_ASSIGNEE_PROPERTY)
	private final User resolvedAssignee;

	/**
	 * The resolved user who last updated the task.
	 */
	@JsonProperty(RESOLVED_UPDATED_BY_PROPERTY)
	private final User resolvedUpdatedBy;

	/** The number of active findings associated with the task */
	@JsonProperty(OPEN_FINDINGS_COUNT_PROPERTY)
	private final long openFindingsCount;

	/** The number of inactive findings associated with the task */
	@JsonProperty(RESOLVED_FINDINGS_COUNT_PROPERTY)
	private final long resolvedFindingsCount;

	/**
	 * The number of findings associated with the task that are blacklisted (not
	 * tracked anymore)
	 */
	@JsonProperty(BLACKLISTED_FINDINGS_COUNT_PROPERTY)
	private final long blacklistedFindingsCount;

	/**
	 * @param task
	 *            The {@link org.solmerio.engine.service.shared.data.Task} to decorate
	 * @param userAliasLookup
	 *            the {@link UserAliasLookup} to be used for resolving the
	 *            authors
	 * @param nonBlacklistedFindings
	 *            the non-blacklisted findings of the task
	 * @param blacklistedFindings
	 *            the blacklisted findings of the task
	 */
	public ResolvedTask(Task task, UserAliasLookup userAliasLookup, List<TrackedFinding> nonBlacklistedFindings,
			List<TrackedFinding> blacklistedFindings) {
		// Copies the wrapped task's fields first, so the getters used below read the original
		// author, assignee, updater and comments.
		super(task);
		this.resolvedAuthor = userAliasLookup.resolveUserAndSanitize(getAuthor());
		this.resolvedAssignee = userAliasLookup.resolveUserAndSanitize(getAssignee());
		this.resolvedUpdatedBy = userAliasLookup.resolveUserAndSanitize(getUpdatedBy());
		// Replaces every comment with a resolved copy; this must run after super(task) so
		// getComments() returns the wrapped task's comments.
		this.resolveCommentAuthor(userAliasLookup);
		this.blacklistedFindingsCount = blacklistedFindings.size();
		// Only non-blacklisted findings are split into open and resolved; a finding counts as
		// resolved when it is no longer alive.
		this.resolvedFindingsCount = nonBlacklistedFindings.stream().filter(finding -> !finding.isAlive()).count();
		// Open is the remainder, so open plus resolved always equals the non-blacklisted count.
		// Example: 5 findings with 2 not alive give resolved 2 and open 3.
		this.openFindingsCount = nonBlacklistedFindings.size() - resolvedFindingsCount;
	}

	/**
	 * Constructor required by Jackson for deserialization.
	 */
	@JsonCreator
	public ResolvedTask(@JsonProperty("id") int id, @JsonProperty("subject") String subject,
			@JsonProperty("author") String author, @JsonProperty("description") String description,
			@JsonProperty("assignee") String assignee, @JsonProperty("created") Long created,
			@JsonProperty("updated") Long updated, @JsonProperty("status") ETaskStatus status,
			@JsonProperty("resolution") ETaskResolution resolution,
			@JsonProperty("findings") Collection<FindingIdWithBranch> findings,
			@JsonProperty("tags") Collection<String> tags,
			@JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor,
			@JsonProperty(RESOLVED_ASSIGNEE_PROPERTY) User resolvedAssignee,
			@JsonProperty(RESOLVED_UPDATED_BY_PROPERTY) User resolvedUpdatedBy,
			@JsonProperty(OPEN_FINDINGS_COUNT_PROPERTY) long openFindingsCount,
			@JsonProperty(RESOLVED_FINDINGS_COUNT_PROPERTY) long resolvedFindingsCount,
			@JsonProperty(BLACKLISTED_FINDINGS_COUNT_PROPERTY) long blacklistedFindingsCount) {
		// A payload without "findings" yields null, which is replaced by an empty list so the base
		// task never holds a null finding collection.
		super(id, subject, author, description, assignee, created, updated, status, resolution,
				Optional.ofNullable(findings).orElse(new ArrayList<>()), tags);
		this.resolvedAuthor = resolvedAuthor;
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedUpdatedBy = resolvedUpdatedBy;
		// The counts are taken as sent and not recomputed, so open plus resolved matching the
		// finding list holds only if the sender kept it.
		this.blacklistedFindingsCount = blacklistedFindingsCount;
		this.resolvedFindingsCount = resolvedFindingsCount;
		this.openFindingsCount = openFindingsCount;
	}

	public long getOpenFindingsCount() {
		return this.openFindingsCount;
	}

	/**
	 * Replaces the task's comments by comments with resolved authors.
	 *
	 * @param userAliasLookup
	 *            a {@link org.solmerio.engine.service.user.UserAliasLookup} object.
	 */
	private void resolveCommentAuthor(UserAliasLookup userAliasLookup) {
		// Builds a new list instead of editing in place, so the loop never modifies the collection
		// it iterates over.
		List<Comment> comments = new ArrayList<>();
		for (Comment comment : this.getComments()) {
			comments.add(new UserResolvedComment(comment, userAliasLookup));
		}
		setComments(comments);
	}

	/**
	 * Creates a {@link ResolvedTask} for each of the given tasks.
	 *
	 * @param tasks
	 *            a {@link java.util.List} object.
	 * @param userAliasLookup
	 *            a {@link org.solmerio.engine.service.user.UserAliasLookup} object.
	 * @param taskToBlacklistedFindings
	 *            the tasks' blacklisted findings
	 * @param taskToNonBlacklistedFindings
	 *            the tasks' non-blacklisted findings
	 */
	public static List<ResolvedTask> resolve(List<? extends Task> tasks, UserAliasLookup userAliasLookup,
			Map<Task, List<TrackedFinding>> taskToBlacklistedFindings,
			Map<Task, List<TrackedFinding>> taskToNonBlacklistedFindings) {
		// Tasks are looked up as map keys, so the map keys must be equal to the listed tasks; a
		// task missing from a map gets an empty list and counts of zero.
		return CollectionUtils.map(tasks, task -> {
			List<TrackedFinding> nonBlacklistedFindings = taskToNonBlacklistedFindings.getOrDefault(task,
					CollectionUtils.emptyList());
			List<TrackedFinding> blacklistedFindings = taskToBlacklistedFindings.getOrDefault(task,
					CollectionUtils.emptyList());
			return new ResolvedTask(task, userAliasLookup, nonBlacklistedFindings, blacklistedFindings);
		});
	}
}
