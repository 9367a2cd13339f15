package com.melnevo.index.admin.instance_comparison.snapshot_creation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Represents the status of a snapshot creation during an inter-instance comparison. Contributions from each instance
 * are added to this snapshot creation.
 */
@ExportToJavaScript
public class InstanceComparisonSnapshotCreation implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ID_PROPERTY = "id";
	private static final String OPTIONS_PROPERTY = "options";
	private static final String INSTANCE_NAME_PROPERTY = "instanceName";

	@JsonProperty(ID_PROPERTY)
	/** Identifier of this snapshot creation. */
	private final String id;

	/** Status flag to signal whether snapshot creation was successful or failed with an error. */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	@JsonProperty(OPTIONS_PROPERTY)
	/** The options provided by the server calling this instance in the compare operation. */
	private final InstanceComparisonSnapshotCreationOptions options;

	@JsonProperty("globalComparisonInputs")
	/** Inputs resulting from global comparison contributions. */
	private final List<GlobalComparisonContributionBase> globalComparisonInputs = new ArrayList<>();

	@JsonProperty("projectComparisonInputs")
	/** Inputs resulting from project comparison contributions. */
	private final List<ProjectComparisonContributionBase> projectComparisonInputs = new ArrayList<>();

	@JsonProperty("error")
	/** The error message in case of EInstanceComparisonStatus.FAILURE. */
	private String error = null;

	/**
	 * Set once by the trigger before any contribution is computed, so it can be compared with the
	 * number of inputs collected so far.
	 */
	@JsonProperty("workload")
	/**
	 * The number of contribution computations belonging to this snapshot creation. Global contributions are counted
	 * once, project contributions are counted for each project.
	 */
	private int workload = 0;

	/**
	 * Not a creator parameter, so it is never read from JSON. A deserialized object gets the time
	 * of deserialization, not the original start time.
	 */
	@JsonProperty("createdOn")
	/** The timestamp of when this snapshot creation was started. */
	private final long createdOn;

	/** The name of this instance. */
	@JsonProperty(INSTANCE_NAME_PROPERTY)
	private final String instanceName;

	@JsonProperty("associatedComparisonComputationIds")
	/** Identifiers of the inter-instance comparison computations where this snapshot creation was involved. */
	private final List<String> associatedComparisonComputationIds = new ArrayList<>();

	/**
	 * Status, inputs, error, workload and createdOn are not constructor arguments. A freshly
	 * created object is IN_PROGRESS with empty input lists and zero workload.
	 */
	@JsonCreator
	public InstanceComparisonSnapshotCreation(@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonSnapshotCreationOptions options,
			@JsonProperty(INSTANCE_NAME_PROPERTY) String instanceName) {
		this.id = id;
		this.options = options;
		this.instanceName = instanceName;
		this.createdOn = System.currentTimeMillis();
	}

	/** Returns the options. */
	public InstanceComparisonSnapshotCreationOptions getOptions() {
		return options;
	}

	/** Adds the given global comparison contribution to the inputs. */
	public void addGlobalComparisonContribution(GlobalComparisonContributionBase input) {
		globalComparisonInputs.add(input);
	}

	/** Adds the given project comparison contribution to the inputs. */
	public void addProjectComparisonContribution(ProjectComparisonContributionBase input) {
		projectComparisonInputs.add(input);
	}

	/** Returns the inputs resulting from global comparison contributions. */
	public List<GlobalComparisonContributionBase> getGlobalComparisonInputs() {
		// Returns the live list, not a copy, so callers can modify the stored inputs.
		return globalComparisonInputs;
	}

	/** Returns the inputs resulting from project comparison contributions. */
	public List<ProjectComparisonContributionBase> getProjectComparisonInputs() {
		return projectComparisonInputs;
	}

	/** Returns the timestamp of when this snapshot creation was started. */
	public long getCreatedOn() {
		return createdOn;
	}

	/** Returns the status. */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** Sets the workload. */
	public void setWorkload(int workload) {
		this.workload = workload;
	}

	/** Returns the identifier. */
	public String getId() {
		return id;
	}

	/** Returns this instance's name. */
	public String getInstanceName() {
		return instanceName;
	}

	/** Adds the identifier of an inter-instance comparison computation where this snapshot creation was involved. */
	public void addAssociatedComparisonComputationId(String comparisonId) {
		associatedComparisonComputationIds.add(comparisonId);
	}

	/** Marks this as failed. */
	public void setFailed(Exception error) {
		LOGGER.error("Failure during snapshot creation", error);
		this.error = error.getMessage();
		status = EInstanceComparisonStatus.FAILURE;
	}

	/** Marks this as completed. */
	public void setCompleted() {
		status = EInstanceComparisonStatus.SUCCESS;
	}

	/** Returns identifiers of the inter-instance comparison computations where this snapshot creation was involved. */
	public List<String> getAssociatedComparisonComputationIds() {
		return associatedComparisonComputationIds;
	}
}
