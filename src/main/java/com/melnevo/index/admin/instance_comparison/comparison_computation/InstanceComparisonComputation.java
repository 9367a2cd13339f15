package com.melnevo.index.admin.instance_comparison.comparison_computation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Data class for storing the state and results of an instance comparison computation.
 */
@ExportToJavaScript
public class InstanceComparisonComputation implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ID_PROPERTY = "id";
	private static final String OPTIONS_PROPERTY = "options";

	@JsonProperty(ID_PROPERTY)
	private String id;

	/** Status of the comparison */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	@JsonProperty(OPTIONS_PROPERTY)
	private final InstanceComparisonComputationOptions options;

	/** Name of the remote instance */
	@JsonProperty("remoteInstanceName")
	private String remoteInstanceName = "";

	/** Comparison differences for global result */
	@JsonProperty("globalResults")
	private final List<InstanceComparisonResultBase> globalResults = new ArrayList<>();

	/** comparison differences per project */
	@JsonProperty("projectResults")
	private ListMap<String, ProjectComparisonResult> projectResultsByProject = new ListMap<>();

	/** Point in time when computation was created */
	@JsonProperty("createdOn")
	private final long createdOn;

	/** Error if one occurred */
	@JsonProperty("error")
	@Nullable
	private String error = null;


	@JsonCreator
	public InstanceComparisonComputation(@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonComputationOptions options) {

		this.id = id;
		this.options = options;
		// Set on every construction, including Jackson creation, so it is never read from JSON.
		createdOn = System.currentTimeMillis();
	}

	public InstanceComparisonComputationOptions getOptions() {
		return options;
	}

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

	public ListMap<String, ProjectComparisonResult> getProjectResultsByProject() {
		return projectResultsByProject;
	}

	/**
	 * Sets the name of the remote instance.
	 */
	public void setRemoteInstanceName(String remoteInstanceName) {
		this.remoteInstanceName = remoteInstanceName;
	}

	/** Adds a comparison result to the global comparison result list */
	public void addGlobalResult(GlobalComparisonResult result) {
		// Empty results are never stored, so callers can pass results without checking them, and
		// the list holds only real differences.
		if (!result.isEmpty()) {
			globalResults.add(result);
		}
	}

	/** Adds a comparison result to the project comparison map */
	public void addProjectResult(ProjectComparisonResult result) {
		// Results are grouped by project name; one project can collect several results from
		// different generators.
		if (!result.isEmpty()) {
			projectResultsByProject.add(result.getProject(), result);
		}
	}

	/** Sets this comparison computation to failed in case of a thrown exception */
	public void setFailed(Exception error) {
		LOGGER.error("Failure during comparison computation", error);
		// Only the message is kept because the whole object is serialized; the full stack trace
		// goes to the log instead. The message may be null.
		this.error = error.getMessage();
		this.status = EInstanceComparisonStatus.FAILURE;
	}

	/** Sets the status of this computation to success */
	public void setCompleted() {
		this.status = EInstanceComparisonStatus.SUCCESS;
	}

	/**
	 * Adds information to the {@link InstanceComparisonComputation} that input data was not read in any of the
	 * instances.
	 */
	public void addUnprocessedGlobalInputs(Collection<GlobalComparisonContributionBase> localUnprocessedInputs,
			Collection<GlobalComparisonContributionBase> remoteUnprocessedInputs) {
		// Global inputs have no project, so all unread contributors are listed under one global
		// result.
		List<InstanceComparisonDiffEntry> localOnlyGlobalGeneratorNames = extractGeneratorNames(localUnprocessedInputs,
				true);
		List<InstanceComparisonDiffEntry> remoteOnlyGlobalGeneratorNames = extractGeneratorNames(remoteUnprocessedInputs, false);

		addGlobalResult(
				new GlobalComparisonResult("Comparison inputs", localOnlyGlobalGeneratorNames, remoteOnlyGlobalGeneratorNames,
						Collections.emptyList()));
	}

	/**
	 * Adds information that input data for certain projects was not read in any of the instances.
	 */
	public void addUnprocessedProjectInputs(Collection<ProjectComparisonContributionBase> localUnprocessedInputs,
			Collection<ProjectComparisonContributionBase> remoteUnprocessedInputs) {
		Map<String, List<ProjectComparisonContributionBase>> unprocessedLocalInputsByProject = localUnprocessedInputs.stream()
				.collect(Collectors.groupingBy(ProjectComparisonContributionBase::getProject));
		Map<String, List<ProjectComparisonContributionBase>> unprocessedRemoteInputsByProject = remoteUnprocessedInputs.stream()
				.collect(Collectors.groupingBy(ProjectComparisonContributionBase::getProject));

		List<InstanceComparisonDiffEntry> localOnlyProjectNames = new ArrayList<>();
		List<InstanceComparisonDiffEntry> remoteOnlyProjectNames = new ArrayList<>();

		for (String project : CollectionUtils
				.unionSet(unprocessedLocalInputsByProject.keySet(), unprocessedRemoteInputsByProject.keySet())) {
			// Projects with no result yet count as missing on one side; a project in both
			// unprocessed maps is reported as local-only here, since the local check comes first.
			if (!this.projectResultsByProject.containsCollection(project)) {
				if (unprocessedLocalInputsByProject.containsKey(project)) {
					// Not present in remote instance
					localOnlyProjectNames.add(new InstanceComparisonDiffEntry("Project Name", project, "<not found>"));
				} else {
					// Not present in local instance
					remoteOnlyProjectNames.add(new InstanceComparisonDiffEntry("Project Name", "<not found>", project));
				}
			} else {
				// Either side may lack the project, so the absent side is filled in as an empty
				// list and yields no entries.
				List<InstanceComparisonDiffEntry> localOnlyContributors = extractGeneratorNames(
						unprocessedLocalInputsByProject.getOrDefault(project, Collections.emptyList()), true);
				List<InstanceComparisonDiffEntry> remoteOnlyContributors = extractGeneratorNames(
						unprocessedRemoteInputsByProject.getOrDefault(project, Collections.emptyList()), false);

				// Project is present in both instances but contributor data was not read -> add all contributors as diff
				// entries to the project
				this.addProjectResult(new ProjectComparisonResult("Unprocessed snapshot data", project, localOnlyContributors,
						remoteOnlyContributors, Collections.emptyList()));
			}
		}
		// Added after the loop so all projects are collected first; if both lists are empty,
		// addGlobalResult drops the result.
		this.addGlobalResult(new GlobalComparisonResult("Projects only in one instance", localOnlyProjectNames,
				remoteOnlyProjectNames, Collections.emptyList()));
	}

	/** Returns list of unique contributor names from the collection. */
	private static List<InstanceComparisonDiffEntry> extractGeneratorNames(
			Collection<? extends InstanceComparisonContributionBase> unprocessedInputs, boolean isLocal) {
		List<InstanceComparisonDiffEntry> contributions = new ArrayList<>();
		// Duplicate contributors collapse to one entry and the order is sorted, so repeated inputs
		// from the same contributor give a single row.
		unprocessedInputs.stream().map(InstanceComparisonContributionBase::getContributor).distinct().sorted()
				.forEach(contributor -> {
					// Local names go in the local column with "<not found>" on the remote side,
					// and the other way round for remote names.
					if (isLocal) {
						contributions.add(new InstanceComparisonDiffEntry("Contributor Name", contributor, "<not found>"));
					} else {
						contributions.add(new InstanceComparisonDiffEntry("Contributor Name", "<not found>", contributor));
					}
				});
		return contributions;
	}
}
