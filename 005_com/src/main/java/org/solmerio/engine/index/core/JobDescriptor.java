package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;

/**
 * The description of a job which is scheduled.
 */
public class JobDescriptor implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * These names are shared between the field annotations and the JsonCreator parameters;
	 * renaming one side only breaks deserialization of stored jobs.
	 */
	private static final String PROJECT_NAME_PROPERTY = "projectName";

	private static final String TRIGGER_TYPE_PROPERTY = "triggerType";

	private static final String TRIGGER_NAME_PROPERTY = "triggerName";

	private static final String SCHEDULING_COMMIT_PROPERTY = "schedulingCommit";

	private static final String PARAMETER_PROPERTY = "parameter";

	private static final String ROLLBACK_RELEVANT_PROPERTY = "rollbackRelevant";

	private static final String SCHEDULING_REASON_PROPERTY = "schedulingReason";

	private static final String IS_CRITICAL_PROPERTY = "isCritical";

	/** The enum for the job state. */
	public enum EJobState {
		/** A new job, which is not yet started. */
		NEW(false),
		/** A job which is already in progress. */
		IN_PROGRESS(false),
		/** A job which completed successfully. */
		COMPLETED_SUCCESSFULLY(true),
		/** A job which completed with a recoverable error. */
		COMPLETED_WITH_ERROR(true),
		/** A job which completed with a fatal error. */
		COMPLETED_WITH_UNRECOVERABLE_ERROR(true);

		/** True if a job can no longer change its state. */
		@JsonProperty(value = "complete")
		private final boolean complete;

		/** Constructor */
		private EJobState(boolean complete) {
			this.complete = complete;
		}

		/** True if a job can no longer change its state. */
		public boolean isComplete() {
			return complete;
		}
	}

	/** The corresponding project name. */
	@JsonProperty(PROJECT_NAME_PROPERTY)
	private final String projectName;

	/**
	 * Fields not passed to the JsonCreator constructor, such as state and outputCommit, are filled
	 * from JSON through their field annotations after construction.
	 */
	@JsonProperty(TRIGGER_TYPE_PROPERTY)
	private final ETriggerType triggerType;

	@JsonProperty(TRIGGER_NAME_PROPERTY)
	private final String triggerName;

	/**
	 * The physical perspective revision in the store(s),
	 * on which this job was scheduled.
	 */
	@JsonProperty(SCHEDULING_COMMIT_PROPERTY)
	private final CommitDescriptor schedulingCommit;

	/** The resulting revision for the physical store(s). */
	@JsonProperty("outputCommit")
	private CommitDescriptor outputCommit = null;

	/**
	 * Contains parameters for privileged jobs. Is null for unprivileged jobs or
	 * if no parameter is calculated.
	 */
	@JsonProperty(PARAMETER_PROPERTY)
	private final String parameter;

	/** The current state of the job. */
	@JsonProperty("state")
	private EJobState state = EJobState.NEW;

	/** The sequence number, which was assigned to this job. */
	@JsonProperty("sequenceNumber")
	private long sequenceNumber;

	/**
	 * Names of the input deltas which were used as input for this job. The
	 * entries are index name and delta name.
	 */
	@JsonProperty("inputDeltaNames")
	private final PairList<String, String> inputDeltaNames = new PairList<>();

	/**
	 * Names of the output deltas which will be written after running the job.
	 * The entries are index name and delta name.
	 */
	@JsonProperty("outputDeltaNames")
	private final PairList<String, String> outputDeltaNames = new PairList<>();

	/** Whether this job is relevant for rollbacks */
	@JsonProperty(ROLLBACK_RELEVANT_PROPERTY)
	private final boolean rollbackRelevant;

	/** Whether this job is critical */
	@JsonProperty(IS_CRITICAL_PROPERTY)
	private final boolean isCritical;

	/** Hints how this job should be executed */
	@JsonProperty("executionHints")
	private JobExecutionHints executionHints;

	/** The reason for the job scheduling */
	@JsonProperty(SCHEDULING_REASON_PROPERTY)
	private final String schedulingReason;

	/** Constructor */
	public JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant,
			String schedulingReason) {
		// Jobs built this way never carry a parameter and are not marked critical.
		this(projectName, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, false,
				schedulingReason);
	}

	/** Constructor for setting isCritical */
	public JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant, boolean isCritical,
			String schedulingReason) {
		this(projectName, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, isCritical,
				schedulingReason);
	}

	/**
	 * Create a new MaintenanceTrigger JobDescriptor.
	 */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String schedulingReason) {
		// Maintenance jobs built here have no scheduling commit.
		this(projectName, triggerClass, schedulingCommit, null, false, schedulingReason);
	}

	/** Constructor for isCritical MaintenanceTriggers */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, boolean isCritical, String schedulingReason) {
		this(projectName, triggerClass, schedulingCommit, null, isCritical, schedulingReason);
	}

	/** Constructor for PrivilegedTrigger */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter, String schedulingReason) {
		// Privileged jobs are always rollback relevant and named after the trigger's fully
		// qualified class name.
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter, false,
				schedulingReason);
	}

	/** Constructor for PrivilegedTrigger with parameter and isCritical */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter, boolean isCritical, String schedulingReason) {
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter, isCritical,
				schedulingReason);
	}

	/** Constructor for de-serialization */
	@JsonCreator
	private JobDescriptor(@JsonProperty(PROJECT_NAME_PROPERTY) String projectName,
			@JsonProperty(TRIGGER_TYPE_PROPERTY) ETriggerType triggerType,
			@JsonProperty(TRIGGER_NAME_PROPERTY) String triggerName,
			@JsonProperty(SCHEDULING_COMMIT_PROPERTY) CommitDescriptor schedulingCommit,
			@JsonProperty(ROLLBACK_RELEVANT_PROPERTY) boolean rollbackRelevant,
			@JsonProperty(PARAMETER_PROPERTY) String parameter,
			@JsonProperty(IS_CRITICAL_PROPERTY) boolean isCritical,
			@JsonProperty(SCHEDULING_REASON_PROPERTY) String schedulingReason) {
		this.projectName = projectName;
		this.triggerType = triggerType;
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.parameter = parameter;
		this.rollbackRelevant = rollbackRelevant;
		this.isCritical = isCritical;
		this.schedulingReason = schedulingReason;
	}

	/** Getter */
	public String getProjectName() {
		return projectName;
	}

	/** Getter */
	public EJobState getState() {
		return state;
	}

	/** Setter */
	public void setState(EJobState state) {
		this.state = state;
	}

	/** Getter */
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	/** Setter */
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/** Getter */
	public ETriggerType getTriggerType() {
		return triggerType;
	}

	/** Getter */
	public String getTriggerName() {
		return triggerName;
	}

	/** Get scheduling commit */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/**
	 * Get the published commit. Might be null if the output commit has not yet
	 * been determined.
	 */
	public CommitDescriptor getOutputCommit() {
		return outputCommit;
	}

	/** Sets the published commit. */
	public void setOutputCommit(CommitDescriptor outputCommit) {
		this.outputCommit = outputCommit;
	}

	/** Setter for execution hints */
	public void setExecutionHints(JobExecutionHints executionHints) {
		this.executionHints = executionHints;
	}

	/** Getter for execution hints */
	public JobExecutionHints getExecutionHints() {
		return executionHints;
	}

	/**
	 * Add an input delta name.
	 * 
	 * @param storeName
	 *            The store name which consumes the delta.
	 * @param deltaName
	 *            The delta name which is consumed.
	 */
	public void addInputDeltaName(String storeName, String deltaName) {
		inputDeltaNames.add(storeName, deltaName);
	}

	/**
	 * Add an output delta name.
	 * 
	 * @param storeName
	 *            The store name which produces the delta.
	 * @param deltaName
	 *            The delta name which is produced.
	 */
	public void addOutputDeltaName(String storeName, String deltaName) {
		outputDeltaNames.add(storeName, deltaName);
	}

	/** Returns all input delta names for the given store. */
	public List<String> getInputDeltaNamesForStore(String storeName) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < inputDeltaNames.size(); i++) {
			// Compares with equals on the stored store name, so a null store name in the list
			// throws here.
			if (inputDeltaNames.getFirst(i).equals(storeName)) {
				result.add(inputDeltaNames.getSecond(i));
			}
		}
		return result;
	}

	/**
	 * Getter
	 * 
	 * @return PairList where First elements are store names and Second elements
	 *         are delta names
	 */
	public PairList<String, String> getOutputDeltaNames() {
		// A copy is returned so callers cannot change this job's output deltas.
		return new PairList<>(outputDeltaNames);
	}

	/** Getter */
	public UnmodifiableCollection<String> getInputDeltaNames() {
		return CollectionUtils.asUnmodifiable(inputDeltaNames.extractSecondList());
	}

	/** Checks whether a delta with the given name is consumed by this job. */
	public boolean hasInputDeltaName(String deltaName) {
		for (int i = 0; i < inputDeltaNames.size(); i++) {
			// Matches on delta name only, whatever store consumes it.
			if (inputDeltaNames.getSecond(i).equals(deltaName)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return projectName + "/" + triggerName + " (@" + schedulingCommit + ")";
	}

	/** Returns true if the given timestamp is invalid. */
	public static boolean isInvalidTimestamp(long timestamp) {
		// Zero and negative timestamps both count as invalid.
		return timestamp <= 0;
	}

	/** Additional information for privileged jobs. */
	public String getParameter() {
		return parameter;
	}

	/** @return true, if job is rollback relevant */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}
	
	/** @return true, if job is critical */
	public boolean isCritical() {
		return isCritical;
	}

	/**
	 * Returns true, if and only if this JobDescriptor can be batched with the
	 * given JobDescriptor.
	 */
	public boolean hasSameInput(JobDescriptor job) {
		// Batching requires identical input delta lists in the same order; project, parameter and
		// state are not compared, and a null trigger name throws.
		return triggerType == job.triggerType && triggerName.equals(job.triggerName)
				&& Objects.equals(schedulingCommit, job.schedulingCommit)
				&& inputDeltaNames.equals(job.inputDeltaNames);
	}

	/**
	 * Creates a new JobDescriptor for a privileged trigger, indicating a system
	 * maintenance job.
	 * 
	 * @param triggerClass
	 *            The class object of the trigger to be applied
	 * @param schedulingReason
	 *            The reason for the job scheduling
	 */
	public static JobDescriptor createMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass,
			String schedulingReason) {
		return createMaintenanceTriggerWithParameter(triggerClass, null, schedulingReason);
	}

	/**
	 * Creates a new JobDescriptor for a privileged trigger, indicating a system
	 * maintenance job.
	 * 
	 * @param triggerClass
	 *            The class object of the trigger to be applied
	 * @param parameter
	 *            The parameter to use for the trigger
	 * @param schedulingReason
	 *            The reason for the job scheduling
	 */
	public static JobDescriptor createMaintenanceTriggerWithParameter(
			Class<? extends PrivilegedTriggerBase> triggerClass, String parameter, String schedulingReason) {
		// The fixed project name marks maintenance jobs, which also get no scheduling commit.
		return new JobDescriptor("##maintenance##", triggerClass, null, parameter, schedulingReason);
	}
	
	/** Returns the reason for which the job was scheduled */
	public String getSchedulingReason() {
		return schedulingReason;
	}

}
