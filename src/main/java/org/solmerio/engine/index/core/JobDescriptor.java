package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Descriptor of a single indexing job. */
@ExportToJavaScript
public class JobDescriptor implements Serializable {

	/** Available states of an indexing job. */
	public enum EJobState {

		/** The job has not been started. */
		NEW(false),

		/** The job is under processing. */
		IN_PROGRESS(false),

		/** The job was completed successfully. */
		COMPLETED_SUCCESSFULLY(true),

		/** The job failed with an error but could/will be retried later. */
		COMPLETED_WITH_ERROR(true),

		/** The job failed with an unrecoverable error. */
		COMPLETED_WITH_UNRECOVERABLE_ERROR(true),

		/**
		 * The job was aborted because of a shared infrastructure problem but is
		 * not considered responsible for this.
		 */
		RESCHEDULE_REQUESTED(true);

		/**
		 * If true, the job is not being/awaiting to be processed. This value is
		 * part of JSON export and hence should not be changed without adapting
		 * the UIs etc.
		 */
		@JsonProperty("complete")
		private final boolean complete;

		/**
		 * The flag is fixed per constant: only NEW and IN_PROGRESS are non-complete, and
		 * RESCHEDULE_REQUESTED counts as complete even though the job runs again.
		 */
		EJobState(boolean complete) {
			this.complete = complete;
		}

		/** Returns true ieff the job state is a completion state. */
		public boolean isComplete() {
			return complete;
		}
	}

	/** Version info */
	private static final long serialVersionUID = 1;

	/** Project for which the job should be run */
	@JsonProperty(PROJECT_NAME_PROPERTY)
	private final String projectName;

	/** State of the job. */
	@JsonProperty("state")
	private EJobState state = EJobState.NEW;

	/** Sequence number of the job. */
	@JsonProperty("sequenceNumber")
	private long sequenceNumber;

	/** Type of the trigger that should run. */
	@JsonProperty(TRIGGER_TYPE_PROPERTY)
	private final ETriggerType triggerType;

	/** Name of the trigger that should run. */
	@JsonProperty(TRIGGER_NAME_PROPERTY)
	private final String triggerName;

	/** Commit at which the event occurred. */
	@JsonProperty(SCHEDULING_COMMIT_PROPERTY)
	@Nullable
	private final CommitDescriptor schedulingCommit;

	/** Commit at which the event was committed to. */
	@JsonProperty("outputCommit")
	@Nullable
	private CommitDescriptor outputCommit = null;

	/** Parameter information. */
	@JsonProperty(PARAMETER_PROPERTY)
	private final String parameter;

	/** Names of the input deltas. The first element is the store id. */
	@JsonProperty("inputDeltaNames")
	private final PairList<String, String> inputDeltaNames = new PairList<>();

	/** Names of the output deltas. The first element is the store id. */
	@JsonProperty("outputDeltaNames")
	private final PairList<String, String> outputDeltaNames = new PairList<>();

	/**
	 * Flag used to control if delets of data/labels during rollbacks is
	 * performed for this job.
	 */
	@JsonProperty(ROLLBACK_RELEVANT_PROPERTY)
	private final boolean rollbackRelevant;

	/** Flag used to control whether this job has priority over other jobs. */
	@JsonProperty(IS_CRITICAL_PROPERTY)
	private final boolean isCritical;

	/** Hints on job execution. */
	@JsonProperty("executionHints")
	private JobExecutionHints executionHints;

	/** The reason why the job has been scheduled. */
	@JsonProperty(SCHEDULING_REASON_PROPERTY)
	private final String schedulingReason;

	/** Name of the job descriptor property "projectName". */
	private static final String PROJECT_NAME_PROPERTY = "projectName";

	/** Name of the job descriptor property "triggerType". */
	private static final String TRIGGER_TYPE_PROPERTY = "triggerType";

	/** Name of the job descriptor property "triggerName". */
	private static final String TRIGGER_NAME_PROPERTY = "triggerName";

	/** Name of the job descriptor property "schedulingCommit". */
	private static final String SCHEDULING_COMMIT_PROPERTY = "schedulingCommit";

	/** Name of the job descriptor property "parameter". */
	private static final String PARAMETER_PROPERTY = "parameter";

	/** Name of the job descriptor property "rollbackRelevant". */
	private static final String ROLLBACK_RELEVANT_PROPERTY = "rollbackRelevant";

	/** Name of the job descriptor property "schedulingReason". */
	private static final String SCHEDULING_REASON_PROPERTY = "schedulingReason";

	/** Name of the job descriptor property "isCritical". */
	private static final String IS_CRITICAL_PROPERTY = "isCritical";

	/** Creates an instance of the class. */
	public JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant, String schedulingReason) {
		// Non-privileged jobs created here have no parameter; this one is also not critical.
		this(projectName, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, false, schedulingReason);
	}

	/** Creates an instance of the class. */
	public JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant, boolean isCritical, String schedulingReason) {
		this(projectName, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, isCritical,
				schedulingReason);
	}

	/** Creates an instance of the class for a privileged trigger. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String schedulingReason) {
		// Delegates with a null parameter and isCritical false.
		this(projectName, triggerClass, schedulingCommit, null, false, schedulingReason);
	}

	/** Creates an instance of the class for a privileged trigger. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, boolean isCritical, String schedulingReason) {
		this(projectName, triggerClass, schedulingCommit, null, isCritical, schedulingReason);
	}

	/** Creates an instance of the class for a privileged trigger. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter, String schedulingReason) {
		// Privileged jobs always use the trigger class name as trigger name and are always
		// rollback relevant, whatever the caller passes.
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter, false,
				schedulingReason);
	}

	/** Creates an instance of the class for a privileged trigger. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter, boolean isCritical, String schedulingReason) {
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter, isCritical,
				schedulingReason);
	}

	/** Creates an instance of the class. */
	@JsonCreator
	private JobDescriptor(@JsonProperty(PROJECT_NAME_PROPERTY) String projectName,
			@JsonProperty(TRIGGER_TYPE_PROPERTY) ETriggerType triggerType,
			@JsonProperty(TRIGGER_NAME_PROPERTY) String triggerName,
			@JsonProperty(SCHEDULING_COMMIT_PROPERTY) CommitDescriptor schedulingCommit,
			@JsonProperty(ROLLBACK_RELEVANT_PROPERTY) boolean rollbackRelevant,
			@JsonProperty(PARAMETER_PROPERTY) String parameter,
			@JsonProperty(IS_CRITICAL_PROPERTY) boolean isCritical,
			@JsonProperty(SCHEDULING_REASON_PROPERTY) String schedulingReason) {
		// Only these eight values come from the creator; state, sequence number, output commit,
		// delta names and execution hints are left at their field defaults here. The property
		// names must match the field annotations, which is why both use the shared constants.
		this.projectName = projectName;
		this.triggerType = triggerType;
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.parameter = parameter;
		this.rollbackRelevant = rollbackRelevant;
		this.isCritical = isCritical;
		this.schedulingReason = schedulingReason;
	}

	/** Returns the project name. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the state of the job. */
	public EJobState getState() {
		return state;
	}

	/** Sets the state of the job. */
	public void setState(EJobState state) {
		// No transition is checked; any state may follow any other.
		this.state = state;
	}

	/** Returns the job's sequence number. */
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	/** Sets the job's sequence number. */
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/** Returns the trigger type. */
	public ETriggerType getTriggerType() {
		return triggerType;
	}

	/** Returns the trigger name. */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the scheduling timestamp. */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/**
	 * Returns the timestamp that will be provided to the trigger
	 * implementation.
	 */
	public CommitDescriptor getOutputCommit() {
		return outputCommit;
	}

	/**
	 * Sets the timestamp that will be provided to the trigger implementation.
	 */
	public void setOutputCommit(CommitDescriptor outputCommit) {
		this.outputCommit = outputCommit;
	}

	/** Sets execution hints. */
	public void setExecutionHints(JobExecutionHints executionHints) {
		this.executionHints = executionHints;
	}

	/** Gets execution hints. */
	public JobExecutionHints getExecutionHints() {
		return executionHints;
	}

	/** Adds the name for the input delta. */
	public void addInputDeltaName(String storeName, String deltaName) {
		inputDeltaNames.add(storeName, deltaName);
	}

	/** Adds the name for the output delta. */
	public void addOutputDeltaName(String storeName, String deltaName) {
		outputDeltaNames.add(storeName, deltaName);
	}

	/** Returns the input delta names for a given store */
	public List<String> getInputDeltaNamesForStore(String storeName) {
		// Returns a new list, empty if the store has no input deltas; several deltas of one store
		// keep their insertion order.
		List<String> result = new ArrayList<>();
		for (int i = 0; i < inputDeltaNames.size(); ++i) {
			if (inputDeltaNames.getFirst(i).equals(storeName)) {
				result.add(inputDeltaNames.getSecond(i));
			}
		}
		return result;
	}

	/** Returns the output delta names. */
	public PairList<String, String> getOutputDeltaNames() {
		// Returns a copy, so callers cannot add output deltas through the result.
		return new PairList<>(outputDeltaNames);
	}

	/** Gets the input delta names. */
	public UnmodifiableCollection<String> getInputDeltaNames() {
		// Store ids are dropped, so deltas of different stores are mixed in one collection.
		return CollectionUtils.asUnmodifiable(inputDeltaNames.extractSecondList());
	}

	/** Returns true ieff the suppied delta name is a job input. */
	public boolean hasInputDeltaName(String deltaName) {
		// Matches the delta name under any store id.
		for (int i = 0; i < inputDeltaNames.size(); ++i) {
			if (inputDeltaNames.getSecond(i).equals(deltaName)) {
				return true;
			}
		}
		return false;
	}

	/** Returns a human readable description of the job. */
	@Override
	public String toString() {
		// A null scheduling commit prints as "null", for example "p/t (@null)" for maintenance
		// jobs.
		return projectName + "/" + triggerName + " (@" + schedulingCommit + ")";
	}

	/** Returns true ieff the timestamp can be considered invalid. */
	public static boolean isInvalidTimestamp(long timestamp) {
		// Zero counts as invalid as well as negative values, so 0 returns true and 1 returns
		// false.
		return timestamp <= 0;
	}

	/** Returns the parameter. */
	public String getParameter() {
		return parameter;
	}

	/** Returns the rollback relevant flag. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/** Returns the is critical flag. */
	public boolean isCritical() {
		return isCritical;
	}

	/** Returns true ieff the two jobs have the same "inputs". */
	public boolean hasSameInput(JobDescriptor job) {
		// Project name, parameter, state and output fields are ignored, so jobs of different
		// projects can count as having the same input. The scheduling commit may be null on either
		// side, as for maintenance jobs.
		return triggerType == job.triggerType &&
				triggerName.equals(job.triggerName) &&
				Objects.equals(schedulingCommit, job.schedulingCommit) &&
				inputDeltaNames.equals(job.inputDeltaNames);
	}

	/**
	 * Creates a {@link JobDescriptor} for a privileged maintenance trigger
	 * without parameter. Any job scheduled by this method has a
	 * <code>null</code> scheduling commit.
	 */
	public static JobDescriptor createMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass,
			String schedulingReason) {
		return createMaintenanceTriggerWithParameter(triggerClass, null, schedulingReason);
	}

	/** Like {@link #createMaintenanceTrigger(Class, String)}, but with parameter. */
	public static JobDescriptor createMaintenanceTriggerWithParameter(
			Class<? extends PrivilegedTriggerBase> triggerClass,
			String parameter, String schedulingReason) {
		// Maintenance jobs share one fixed pseudo-project name, have no scheduling commit, are
		// never critical and, like all privileged jobs, are rollback relevant.
		return new JobDescriptor("##maintenance##", triggerClass, null, parameter,
				schedulingReason);
	}

	/** Returns the reason why the job has been scheduled. */
	public String getSchedulingReason() {
		return schedulingReason;
	}
}
