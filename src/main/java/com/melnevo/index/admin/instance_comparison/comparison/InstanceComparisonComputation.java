/*
 * Holds the state and results of one instance comparison run as a single serializable, JSON-mapped
 * row for display. It is created with an id and options, stamps its creation time, starts
 * IN_PROGRESS and is moved to SUCCESS by setCompleted or FAILURE by setFailed. Results are
 * collected through addGlobalResult and addProjectResult, both of which drop empty results. The
 * addUnprocessed methods turn contributions with no counterpart on the other instance into diff
 * entries; addUnprocessedProjectInputs consults projectResultsByProject, so a project with no
 * stored result at that point is reported as existing on one side only.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.version.Version;

/**
 * This class represents an instance comparison computation table row. Thus, most data is neatly packaged for directly
 * displaying it in a table or transmitting it to the UI.
 */
@ExportToTypeScript
public class InstanceComparisonComputation implements Serializable {

	private static final long serialVersionUID = 1;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared by the field annotations and the creator parameters so both map the same JSON keys.
	 */
	private static final String ID_PROPERTY = "id";
	private static final String OPTIONS_PROPERTY = "options";

	/** Comparison ID */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** Progress/Result of the comparison */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	/** User provided options. Need to match in order to carry out comparison */
	@JsonProperty(OPTIONS_PROPERTY)
	private final InstanceComparisonComputationOptions options;

	/** Name of the remote instances that we are comparing against */
	@JsonProperty("remoteInstanceName")
	private String remoteInstanceName = "";

	/** All projects names that were compared */
	@JsonProperty("processedProjects")
	private final Set<String> processedProjects = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	/** Results of the global comparison steps */
	@JsonProperty("globalResults")
	private final List<InstanceComparisonResultBase> globalResults = new ArrayList<>();

	/** Results of the project comparison steps */
	@JsonProperty("projectResults")
	private final ListMap<String, ProjectComparisonResult> projectResultsByProject = new ListMap<>();

	/** Time this comparison was created (started) */
	@JsonProperty("createdOn")
	private final long createdOn;

	/** Possible exception message that lead to this comparison failing */
	@JsonProperty("error")
	@Nullable
	private String error = null;

	/** Version of the remote instance we are comparing against */
	@JsonProperty("remoteInstanceMelnevoVersion")
	@Nullable
	private Version remoteInstanceMelnevoVersion;

	/**
	 * Only id and options come in through the creator; createdOn is stamped with the current time
	 * whenever this constructor runs.
	 */
	@JsonCreator
	public InstanceComparisonComputation(@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonComputationOptions options) {
		this.id = id;
		this.options = options;
		this.createdOn = System.currentTimeMillis();
	}

	public InstanceComparisonComputationOptions getOptions() {
		return options;
	}

	/**
	 * Returns the backing list itself, so changes made by the caller alter this computation's
	 * results.
	 */
	public List<InstanceComparisonResultBase> getGlobalResults() {
		return globalResults;
	}

	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public String getError() {
		return error;
	}

	public String getId() {
		return id;
	}

	public String getRemoteInstanceName() {
		return remoteInstanceName;
	}

	@Nullable
	public Version getRemoteInstanceMelnevoVersion() {
		return remoteInstanceMelnevoVersion;
	}

	/**
	 * Also the live map, not a copy; results for one project accumulate in a list under its name.
	 */
	public ListMap<String, ProjectComparisonResult> getProjectResultsByProject() {
		return projectResultsByProject;
	}

	public void setRemoteInstanceName(String remoteInstanceName) {
		this.remoteInstanceName = remoteInstanceName;
	}

	public void setRemoteInstanceMelnevoVersion(@Nullable Version remoteInstanceMelnevoVersion) {
		this.remoteInstanceMelnevoVersion = remoteInstanceMelnevoVersion;
	}

	/**
	 * The set compares ignoring case, so "Core" and "core" collapse into one entry and iteration
	 * is sorted ignoring case.
	 */
	public void addProcessedProjects(Set<String> projects) {
		this.processedProjects.addAll(projects);
	}

	public Set<String> getProcessedProjects() {
		return processedProjects;
	}

	/**
	 * Results whose isEmpty() is true are never stored, so the table lists only results with
	 * content.
	 */
	public void addGlobalResult(GlobalComparisonResult result) {
		if (!result.isEmpty()) {
			globalResults.add(result);
		}
	}

	/**
	 * Filed under the result's own project; several results for one project are kept in order of
	 * addition.
	 */
	public void addProjectResult(ProjectComparisonResult result) {
		if (!result.isEmpty()) {
			projectResultsByProject.add(result.getProject(), result);
		}
	}

	/**
	 * Only the throwable's message is kept for the UI, which is null for exceptions without one;
	 * the stack trace goes to the log only.
	 */
	public void setFailed(Throwable error) {
		LOGGER.error("Failure during comparison computation", error);
		this.error = error.getMessage();
		status = EInstanceComparisonStatus.FAILURE;
	}

	/**
	 * Sets the status whatever it was before and leaves any stored error as it is.
	 */
	public void setCompleted() {
		this.status = EInstanceComparisonStatus.SUCCESS;
	}

	/**
	 * Local-only and remote-only contributor names end up as one global result titled "Comparison
	 * inputs".
	 */
	public void addUnprocessedGlobalInputs(Collection<GlobalComparisonContributionBase> localUnprocessedInputs,
			Collection<GlobalComparisonContributionBase> remoteUnprocessedInputs) {
		List<InstanceComparisonDiffEntry> localOnlyGlobalGeneratorNames =
				extractGeneratorNames(localUnprocessedInputs, true);
		List<InstanceComparisonDiffEntry> remoteOnlyGlobalGeneratorNames =
				extractGeneratorNames(remoteUnprocessedInputs, false);

		addGlobalResult(
				new GlobalComparisonResult("Comparison inputs", localOnlyGlobalGeneratorNames,
						remoteOnlyGlobalGeneratorNames,
						Collections.emptyList()));
	}

	public void addUnprocessedProjectInputs(Collection<ProjectComparisonContributionBase> localUnprocessedInputs,
			Collection<ProjectComparisonContributionBase> remoteUnprocessedInputs) {
		// Grouped by project, so a project with leftovers on only one side appears in only one of
		// the two maps.
		Map<String, List<ProjectComparisonContributionBase>> unprocessedLocalInputsByProject =
				localUnprocessedInputs.stream().collect(Collectors.groupingBy(ProjectComparisonContributionBase::getProject));
		Map<String, List<ProjectComparisonContributionBase>> unprocessedRemoteInputsByProject =
				remoteUnprocessedInputs.stream().collect(Collectors.groupingBy(ProjectComparisonContributionBase::getProject));

		List<InstanceComparisonDiffEntry> localOnlyProjectNames = new ArrayList<>();
		List<InstanceComparisonDiffEntry> remoteOnlyProjectNames = new ArrayList<>();
		// Visits each project that has leftover inputs on either side.
		for (String project : CollectionUtils.unionSet(unprocessedLocalInputsByProject.keySet(),
				unprocessedRemoteInputsByProject.keySet())) {
			// A project without stored results is reported as a missing project rather than as
			// missing contributors; if both sides have leftovers for it, the local branch wins
			// because it is checked first. Local leftovers for "billing" give ("Project Name",
			// "billing", "<not found>").
			if (!projectResultsByProject.containsCollection(project)) {
				if (unprocessedLocalInputsByProject.containsKey(project)) {
					localOnlyProjectNames.add(new InstanceComparisonDiffEntry("Project Name", project, "<not found>"));
				} else {
					remoteOnlyProjectNames.add(new InstanceComparisonDiffEntry("Project Name", "<not found>", project));
				}
				continue;
			}

			// getOrDefault yields an empty list when only the other side has leftovers for this
			// project.
			List<InstanceComparisonDiffEntry> localOnlyContributors =
					extractGeneratorNames(unprocessedLocalInputsByProject.getOrDefault(project,
							Collections.emptyList()), true);
			List<InstanceComparisonDiffEntry> remoteOnlyContributors =
					extractGeneratorNames(unprocessedRemoteInputsByProject.getOrDefault(project,
							Collections.emptyList()), false);

			// Goes through addProjectResult, so it is dropped when the result is empty.
			addProjectResult(new ProjectComparisonResult("Unprocessed snapshot data", project, localOnlyContributors, remoteOnlyContributors, Collections.emptyList()));
		}

		// Added after the loop in every call, even when both lists stayed empty, subject to the
		// empty check in addGlobalResult.
		addGlobalResult(new GlobalComparisonResult("Projects only in one instance", localOnlyProjectNames, remoteOnlyProjectNames, Collections.emptyList()));
	}

	/**
	 * Reduces contributions to distinct contributor names in natural order; isLocal chooses which
	 * side shows the name and which shows "<not found>". Local contributors B, A, B give two
	 * entries, A then B, each with "<not found>" on the remote side.
	 */
	private static List<InstanceComparisonDiffEntry> extractGeneratorNames(
			Collection<? extends InstanceComparisonContributionBase> unprocessedInputs, boolean isLocal) {
		List<InstanceComparisonDiffEntry> contributions = new ArrayList<>();
		unprocessedInputs.stream().map(input -> input.getContributor())
				.distinct()
				.sorted()
				.forEach(contributor -> {
					if (isLocal) {
						contributions
								.add(new InstanceComparisonDiffEntry("Contributor Name", contributor, "<not found>"));
					} else {
						contributions
								.add(new InstanceComparisonDiffEntry("Contributor Name", "<not found>", contributor));
					}
				});
		return contributions;
	}

}
