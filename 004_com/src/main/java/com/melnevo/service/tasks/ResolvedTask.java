/*
 * Wraps a Task with looked-up user records and three finding counts so the task can be serialized
 * to JSON and exported to JavaScript. The static resolve method is the batch entry point: for each
 * task it fetches that task's blacklisted and non-blacklisted findings from two maps and passes
 * them to the first constructor, which derives the counts. The second constructor lets Jackson
 * rebuild an instance from the same property names, taking the counts as given instead of
 * recomputing them.
 */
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

/** A {@link Task} with resolved users and finding counts. */
@ExportToJavaScript
public class ResolvedTask extends Task {

	/** Generated serialization ID. */
	private static final long serialVersionUID = 1L;

	/**
	 * These property name constants are used both by the field annotations and by the JSON creator
	 * parameters, so the keys written on serialization match the keys read back.
	 */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";

	private static final String RESOLVED_ASSIGNEE_PROPERTY = "resolvedAssignee";

	private static final String RESOLVED_UPDATED_BY_PROPERTY = "resolvedUpdatedBy";

	private static final String OPEN_FINDINGS_COUNT_PROPERTY = "openFindingsCount";

	private static final String RESOLVED_FINDINGS_COUNT_PROPERTY = "resolvedFindingsCount";

	private static final String BLACKLISTED_FINDINGS_COUNT_PROPERTY = "blacklistedFindingsCount";

	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final User resolvedAuthor;

	@JsonProperty(RESOLVED_ASSIGNEE_PROPERTY)
	private final User resolvedAssignee;

	@JsonProperty(RESOLVED_UPDATED_BY_PROPERTY)
	private final User resolvedUpdatedBy;

	@JsonProperty(OPEN_FINDINGS_COUNT_PROPERTY)
	private final long openFindingsCount;

	@JsonProperty(RESOLVED_FINDINGS_COUNT_PROPERTY)
	private final long resolvedFindingsCount;

	@JsonProperty(BLACKLISTED_FINDINGS_COUNT_PROPERTY)
	private final long blacklistedFindingsCount;

	/**
	 * Incoming task to resolve
	 *
	 * @param task The incoming task
	 * @param userAliasLookup Lookup for resolving users
	 */
	public ResolvedTask(Task task, UserAliasLookup userAliasLookup, List<TrackedFinding> nonBlacklistedFindings,
			List<TrackedFinding> blacklistedFindings) {
		// The base task fields are copied first because the user lookups below read the raw
		// author, assignee and updater through the inherited getters.
		super(task);

		// Each raw user name is turned into a User through resolveUserAndSanitize, so the stored
		// users come from the lookup, not from the task itself.
		this.resolvedAuthor = userAliasLookup.resolveUserAndSanitize(getAuthor());
		this.resolvedAssignee = userAliasLookup.resolveUserAndSanitize(getAssignee());
		this.resolvedUpdatedBy = userAliasLookup.resolveUserAndSanitize(getUpdatedBy());
		// Blacklisted findings count only here and are never added to the open or resolved counts.
		blacklistedFindingsCount = blacklistedFindings.size();
		// Non-blacklisted findings split into resolved (not alive) and open, so open is the
		// remainder; for example 5 non-blacklisted with 2 not alive give resolved 2 and open 3,
		// whatever the blacklisted count is.
		resolvedFindingsCount = nonBlacklistedFindings.stream().filter(finding -> !finding.isAlive()).count();
		openFindingsCount = nonBlacklistedFindings.size() - resolvedFindingsCount;
	}

	/**
	 * Needed for deserialization.
	 */
	@JsonCreator
	public ResolvedTask(@JsonProperty("id") int id,
			@JsonProperty("subject") String subject,
			@JsonProperty("author") String author,
			@JsonProperty("description") String description,
			@JsonProperty("assignee") String assignee,
			@JsonProperty("created") Long created,
			@JsonProperty("updated") Long updated,
			@JsonProperty("status") ETaskStatus status,
			@JsonProperty("resolution") ETaskResolution resolution,
			@JsonProperty("findings") Collection<FindingIdWithBranch> findings,
			@JsonProperty("tags") Collection<String> tags,
			@JsonProperty(RESOLVED_AUTHOR_PROPERTY) User resolvedAuthor,
			@JsonProperty(RESOLVED_ASSIGNEE_PROPERTY) User resolvedAssignee,
			@JsonProperty(RESOLVED_UPDATED_BY_PROPERTY) User resolvedUpdatedBy,
			@JsonProperty(OPEN_FINDINGS_COUNT_PROPERTY) long openFindingsCount,
			@JsonProperty(RESOLVED_FINDINGS_COUNT_PROPERTY) long resolvedFindingsCount,
			@JsonProperty(BLACKLISTED_FINDINGS_COUNT_PROPERTY) long blacklistedFindingsCount,
			@JsonProperty("lastStatusUpdate") Long lastStatusUpdate) {
		// A missing findings collection in the JSON is replaced by an empty list before it reaches
		// the Task constructor; tags are passed on as received.
		super(id, subject, author, description, assignee, created, updated, status, resolution,
				Optional.ofNullable(findings).orElse(new ArrayList<>()), tags, lastStatusUpdate);

		this.resolvedAuthor = resolvedAuthor;
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedUpdatedBy = resolvedUpdatedBy;

		// The counts are stored exactly as deserialized and are not checked against the findings
		// collection.
		this.blacklistedFindingsCount = blacklistedFindingsCount;
		this.resolvedFindingsCount = resolvedFindingsCount;
		this.openFindingsCount = openFindingsCount;
	}

	/**
	 * Returns the number of open findings of the task which would still be open when taking blacklists into
	 * account. This means that the blacklisted findings are not counted.
	 */
	public long getOpenFindingsCount() {
		return openFindingsCount;
	}

	/**
	 * Both maps are keyed by Task, so a task is found only if it matches a key under the map's own
	 * equality rules.
	 */
	public static List<ResolvedTask> resolve(List<? extends Task> tasks, UserAliasLookup userAliasLookup,
			Map<Task, List<TrackedFinding>> taskToBlacklistedFindings,
			Map<Task, List<TrackedFinding>> taskToNonBlacklistedFindings) {
		return CollectionUtils.map(tasks, task -> {
			// A task absent from either map gets an empty list, which yields zero for the matching
			// counts.
			List<TrackedFinding> nonBlacklistedFindings = taskToNonBlacklistedFindings.getOrDefault(task, CollectionUtils.emptyList());
			List<TrackedFinding> blacklistedFindings = taskToBlacklistedFindings.getOrDefault(task, CollectionUtils.emptyList());
			return new ResolvedTask(task, userAliasLookup, nonBlacklistedFindings, blacklistedFindings);
		});
	}
}
