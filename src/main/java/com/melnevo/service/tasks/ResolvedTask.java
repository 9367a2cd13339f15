package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.FindingIdWithBranch;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A ResolvedTask is a {@link Task} with additional information for how to display it in the UI. */
@ExportToJavaScript
public class ResolvedTask extends Task {

	private static final long serialVersionUID = 1L;

	/** JSON property name. */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";

	/** JSON property name. */
	private static final String RESOLVED_ASSIGNEE_PROPERTY = "resolvedAssignee";

	/** JSON property name. */
	private static final String RESOLVED_UPDATED_BY_PROPERTY = "resolvedUpdatedBy";

	private static final String OPEN_FINDINGS_COUNT_PROPERTY = "openFindingsCount";

	private static final String RESOLVED_FINDINGS_COUNT_PROPERTY = "resolvedFindingsCount";

	private static final String BLACKLISTED_FINDINGS_COUNT_PROPERTY = "blacklistedFindingsCount";

	/** The resolved user. */
	@JsonProperty(value = RESOLVED_AUTHOR_PROPERTY)
	private final User resolvedAuthor;

	/** The resolved assignee user. */
	@Nullable
	@JsonProperty(value = RESOLVED_ASSIGNEE_PROPERTY)
	private final User resolvedAssignee;

	/** The resolved updatedBy user. */
	@JsonProperty(value = RESOLVED_UPDATED_BY_PROPERTY)
	private final User resolvedUpdatedBy;

	/** The number of non-blacklisted findings this Task is linked to and which are currently alive. */
	@JsonProperty(value = OPEN_FINDINGS_COUNT_PROPERTY)
	private final long openFindingsCount;

	/**
	 * The number of non-blacklisted findings this Task is linked to and which do not appear in the latest state of the
	 * project anymore.
	 */
	@JsonProperty(value = RESOLVED_FINDINGS_COUNT_PROPERTY)
	private final long resolvedFindingsCount;

	/** The number of blacklisted findings this Task is linked to. */
	@JsonProperty(value = BLACKLISTED_FINDINGS_COUNT_PROPERTY)
	private final long blacklistedFindingsCount;

	/**
	 * Constructor.
	 * 
	 * @param task
	 *            the task annotated by the resolved information
	 * @param userAliasLookup
	 *            user alias lookup used to resolve resolved user information
	 * @param nonBlacklistedFindings
	 *            all trackedFindings linked to the given task that are not blacklisted
	 * @param blacklistedFindings
	 *            all trackedFindings linked to the given task that are blacklisted
	 */
	public ResolvedTask(Task task, UserAliasLookup userAliasLookup,
			List<TrackedFinding> nonBlacklistedFindings, List<TrackedFinding> blacklistedFindings) {
		// The copied task must be in place first, since the getters used below read the author,
		// assignee and updater from it.
		super(task);
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(getAuthor());
		resolvedAssignee = userAliasLookup.resolveUserAndSanitize(getAssignee());
		resolvedUpdatedBy = userAliasLookup.resolveUserAndSanitize(getUpdatedBy());

		// Counts are taken from the lists as passed; a finding appearing in both lists would be
		// counted twice.
		blacklistedFindingsCount = blacklistedFindings.size();
		// Findings that are no longer alive count as resolved.
		resolvedFindingsCount = nonBlacklistedFindings.stream().filter(finding -> !finding.isAlive()).count();
		// Open is the remainder of the non-blacklisted findings. For example, 5 non-blacklisted
		// findings with 2 not alive give resolved 2 and open 3.
		openFindingsCount = nonBlacklistedFindings.size() - resolvedFindingsCount;
	}

	/** Constructor used by jackson. */
	@JsonCreator
	@SuppressWarnings("unchecked")
	public ResolvedTask(@JsonProperty("id") int id, @JsonProperty("subject") String subject,
			@JsonProperty("author") String author, @JsonProperty("description") String description,
			@JsonProperty("assignee") String assignee, @JsonProperty("created") Long created,
			@JsonProperty("updated") Long updated, @JsonProperty("status") ETaskStatus status,
			@JsonProperty("resolution") ETaskResolution resolution,
			@JsonProperty("findings") Collection<FindingIdWithBranch> findings, @JsonProperty("tags") Collection<String> tags,
			@JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor,
			@JsonProperty(RESOLVED_ASSIGNEE_PROPERTY) User resolvedAssignee,
			@JsonProperty(RESOLVED_UPDATED_BY_PROPERTY) User resolvedUpdatedBy,
			@JsonProperty(OPEN_FINDINGS_COUNT_PROPERTY) long openFindingsCount,
			@JsonProperty(RESOLVED_FINDINGS_COUNT_PROPERTY) long resolvedFindingsCount,
			@JsonProperty(BLACKLISTED_FINDINGS_COUNT_PROPERTY) long blacklistedFindingsCount,
			@JsonProperty("lastStatusUpdate") Long lastStatusUpdate) {
		// A missing findings array in the JSON becomes an empty list, so the task never holds null
		// findings.
		super(id, subject, author, description, assignee, created, updated, status, resolution,
				Optional.ofNullable(findings).orElse(new ArrayList<>()), tags,
				lastStatusUpdate);
		this.resolvedAuthor = resolvedAuthor;
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedUpdatedBy = resolvedUpdatedBy;

		// Counts are taken as sent and are not checked against the findings list.
		this.blacklistedFindingsCount = blacklistedFindingsCount;
		this.resolvedFindingsCount = resolvedFindingsCount;
		this.openFindingsCount = openFindingsCount;
	}

	/** Returns the number of non-blacklisted findings this Task is linked to and which are currently alive. */
	public long getOpenFindingsCount() {
		return openFindingsCount;
	}

	/**
	 * Returns a list of resolved tasks out of a list of tasks as well as related trackedFindings.
	 * 
	 * @param tasks
	 *            to resolve
	 * @param userAliasLookup
	 *            user resolution
	 * @param taskToBlacklistedFindings
	 *            map from Tasks to their blacklisted TrackedFindings
	 * @param taskToNonBlacklistedFindings
	 *            map from Tasks to their non-blacklisted TrackedFindings
	 */
	public static List<ResolvedTask> resolve(List<? extends Task> tasks, UserAliasLookup userAliasLookup,
			Map<Task, List<TrackedFinding>> taskToBlacklistedFindings,
			Map<Task, List<TrackedFinding>> taskToNonBlacklistedFindings) {
		// The output has the same order and length as the input tasks.
		return CollectionUtils.map(tasks, task -> {
			// Tasks with no entry in a map get an empty list, so their counts are 0 rather than
			// failing. Lookup relies on Task equality and hashing.
			List<TrackedFinding> nonBlacklistedFindings = taskToNonBlacklistedFindings.getOrDefault(task,
					CollectionUtils.emptyList());
			List<TrackedFinding> blacklistedFindings = taskToBlacklistedFindings.getOrDefault(task,
					CollectionUtils.emptyList());
			return new ResolvedTask(task, userAliasLookup, nonBlacklistedFindings, blacklistedFindings);
		});
	}
}
