/*
 * Immutable, serializable view of a comparison computation that Jackson builds and writes using
 * the shared property-name constants, and that is exported to TypeScript. Besides the ID, status,
 * options, remote name and version, creation time and error, it carries the global results, a set
 * of processed project names, and a map from strings to lists of strings named by its
 * contributors-by-project property.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.version.Version;

/**
 * This class resembles {@link InstanceComparisonComputation}, but omits all detailed comparison
 * results. By omitting these details, the object is smaller, and therefore also requires
 * less bandwidth when transferred via HTTP.
 */
@ExportToTypeScript
public class ReducedInstanceComparisonComputation implements Serializable {

	/** ID for serialization compatibility */
	private static final long serialVersionUID = 1L;

	// property names

	private static final String ID_PROPERTY = "id";
	/**
	 * Each constant names both the field and the matching constructor parameter, so renaming one
	 * changes the JSON key for both reading and writing.
	 */
	private static final String STATUS_PROPERTY = "status";
	private static final String OPTIONS_PROPERTY = "options";
	private static final String REMOTE_INSTANCE_NAME_PROPERTY = "remoteInstanceName";
	private static final String REMOTE_INSTANCE_VERSION_PROPERTY = "remoteInstanceVersion";
	private static final String GLOBAL_RESULTS_PROPERTY = "globalResults";
	private static final String CONTRIBUTORS_BY_PROJECT_PROPERTY = "contributorsByProject";
	private static final String CREATED_ON_PROPERTY = "createdOn";
	private static final String ERROR_PROPERTY = "error";
	private static final String PROCESSED_PROJECTS_PROPERTY = "processedProjects";

	// fields

	@JsonProperty(ID_PROPERTY)
	private final String id;

	@JsonProperty(STATUS_PROPERTY)
	private final EInstanceComparisonStatus status;

	@JsonProperty(OPTIONS_PROPERTY)
	private final InstanceComparisonComputationOptions options;

	@JsonProperty(REMOTE_INSTANCE_NAME_PROPERTY)
	private final String remoteInstanceName;

	/**
	 * A null version is allowed, both as a field and as a constructor argument.
	 */
	@Nullable
	@JsonProperty(REMOTE_INSTANCE_VERSION_PROPERTY)
	private final Version remoteInstanceVersion;

	@JsonProperty(PROCESSED_PROJECTS_PROPERTY)
	private final Set<String> processedProjects;

	@JsonProperty(GLOBAL_RESULTS_PROPERTY)
	private final List<InstanceComparisonResultBase> globalResults;

	@JsonProperty(CONTRIBUTORS_BY_PROJECT_PROPERTY)
	private final Map<String, List<String>> contributorsByProject;

	/**
	 * A primitive long with no unit conversion in this class; under Jackson's default settings an
	 * absent value deserializes to 0.
	 */
	@JsonProperty(CREATED_ON_PROPERTY)
	private final long createdOn;

	/**
	 * Null stands for no recorded error, as the annotation allows.
	 */
	@Nullable
	@JsonProperty(ERROR_PROPERTY)
	private final String error;

	/**
	 * Jackson calls this constructor and matches each argument by its property name rather than by
	 * position.
	 */
	@JsonCreator
	public ReducedInstanceComparisonComputation(
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(STATUS_PROPERTY) EInstanceComparisonStatus status,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonComputationOptions options,
			@JsonProperty(REMOTE_INSTANCE_NAME_PROPERTY) String remoteInstanceName,
			@Nullable @JsonProperty(REMOTE_INSTANCE_VERSION_PROPERTY) Version remoteInstanceVersion,
			@JsonProperty(PROCESSED_PROJECTS_PROPERTY) Set<String> processedProjects,
			@JsonProperty(GLOBAL_RESULTS_PROPERTY) List<InstanceComparisonResultBase> globalResults,
			@JsonProperty(CONTRIBUTORS_BY_PROJECT_PROPERTY) Map<String, List<String>> contributorsByProject,
			@JsonProperty(CREATED_ON_PROPERTY) long createdOn,
			@Nullable @JsonProperty(ERROR_PROPERTY) String error) {

		// Every argument is stored as the same reference, so the collections are shared with
		// whoever built this object.
		this.id = id;
		this.status = status;
		this.options = options;
		this.remoteInstanceName = remoteInstanceName;
		this.remoteInstanceVersion = remoteInstanceVersion;
		this.processedProjects = processedProjects;
		this.globalResults = globalResults;
		this.contributorsByProject = contributorsByProject;
		this.createdOn = createdOn;
		this.error = error;
	}

	/**
	 * Only some fields have getters; the others are read by Jackson through their field
	 * annotations.
	 */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	@Nullable
	public String getError() {
		return error;
	}

	/**
	 * This returns the stored set itself, so changes made through it are visible in this object.
	 */
	public Set<String> getProcessedProjects() {
		return processedProjects;
	}

	public List<InstanceComparisonResultBase> getGlobalResults() {
		return globalResults;
	}

	public Map<String, List<String>> getContributorsByProject() {
		return contributorsByProject;
	}
}
