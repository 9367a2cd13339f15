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

/**
 * Descriptor for a job, i.e. an activation of a trigger. Jobs are used by the job queue to support
 * multi-threaded processing and priorities.
 */
@ExportToJavaScript
public class JobDescriptor implements Serializable {

	/** {@usesSerializabilityDecoration} */
	private static final long serialVersionUID = 1L;

	/**
	 * Each property name is shared by the field annotation and the matching JSON creator
	 * parameter, so serialization and deserialization use the same key; renaming one changes the
	 * JSON format.
	 */
	private static final String PROJECT_NAME_PROPERTY = "projectName";

	private static final String TRIGGER_TYPE_PROPERTY = "triggerType";
	private static final String TRIGGER_NAME_PROPERTY = "triggerName";

	private static final String SCHEDULING_COMMIT_PROPERTY = "schedulingCommit";

	private static final String PARAMETER_PROPERTY = "parameter";

	private static final String ROLLBACK_RELEVANT_PROPERTY = "rollbackRelevant";

	private static final String SCHEDULING_REASON_PROPERTY = "schedulingReason";

	private static final String IS_CRITICAL_PROPERTY = "isCritical";

	/**
	 * States of a job.
	 *
	 * <ul>
	 *
	 * <li>{@link #NEW}: Job has been scheduled by the SolmerioProjectScheduler and is awaiting scheduling for
	 * processing by the IndexEngine.</li>
	 *
	 * <li> {@link #IN_PROGRESS}: Job is selected for processing and is in progress in a worker.</li>
	 *
	 * <li> {@link #COMPLETED_SUCCESSFULLY}: The corresponding worker execution has completed successfully</li>
	 *
	 * <li> {@link #COMPLETED_WITH_ERROR}: The worker execution of the corresponding job ended with an
	 * erroneous state. The corresponding job may be restarted automatically by the {@link JobScheduler}.</li>
	 *
	 * <li> {@link #COMPLETED_WITH_UNRECOVERABLE_ERROR}: The worker execution of the corresponding job ended
	 * with an erroneous state, which will not be recovered automatically. The corresponding job will only be
	 * restarted if it is manually resubmitted.</li>
	 *
	 * </ul>
	 */
	public enum EJobState {
		/**
		 * Only NEW and IN_PROGRESS count as not complete; a new state must choose its completion
		 * flag explicitly.
		 */
		NEW(false),
		IN_PROGRESS(false),
		COMPLETED_SUCCESSFULLY(true),
		COMPLETED_WITH_ERROR(true),
		COMPLETED_WITH_UNRECOVERABLE_ERROR(true);

		/** Whether the job state indicates completion. */
		@JsonProperty("complete")
		private final boolean complete;

		/** Constructor. */
		private EJobState(boolean complete) {
			this.complete = complete;
		}

		/** Returns true if the job is completed. */
		public boolean isComplete() {
			return complete;
		}
	}

	/**
	 * Project part of job identifier.
	 */
	@JsonProperty(PROJECT_NAME_PROPERTY)
	private final String projectName;

	/**
	 * Type of the trigger ({@link PrivilegedTriggerBase} or {@link XmlTrigger}).
	 * 
	 * @see ETriggerType#PRIVILEGED
	 * @see ETriggerType#XML
	 */
	@JsonProperty(TRIGGER_TYPE_PROPERTY)
	private final ETriggerType triggerType;

	/**
	 * Trigger part of job identifier.
	 * 
	 * For privileged triggers, this is the trigger class name, for XML triggers this is the trigger name.
	 */
	@JsonProperty(TRIGGER_NAME_PROPERTY)
	private final String triggerName;

	/**
	 * Scheduler state in which the scheduler found changes for this job. The job should (and in most cases
	 * will) not process content states younger than this commit (in order to respect dependencies and
	 * ordering between content states).
	 */
	@JsonProperty(SCHEDULING_COMMIT_PROPERTY)
	@Nullable
	private final CommitDescriptor schedulingCommit;

	/**
	 * Output commit (i.e. commit that relates to the final processor state). This can be {@code null}, if
	 * the processor still remains an stage after the completion of the job (e.g. CEF/WEF exceptions).
	 */
	@JsonProperty("outputCommit")
	@Nullable
	private CommitDescriptor outputCommit = null;

	/**
	 * Optional parameter to define the job in direct scheduling jobs.
	 */
	@JsonProperty(PARAMETER_PROPERTY)
	private final String parameter;

	/** Current state of the job. */
	@JsonProperty("state")
	private EJobState state = EJobState.NEW;

	/** Sequence number of the job. */
	@JsonProperty("sequenceNumber")
	private long sequenceNumber;

	/**
	 * Names of the project deltas that this worker is operating on as input. These can be used to estimate
	 * the amount of data to be processed. This is a pair list. This way, analysis services can take multiple
	 * inputs of the same types to perform operations like diffs where you need the keys of multiple same
	 * type datastores. The same deltas consumed multiple times can also be used to take a certain delta over
	 * multiple service cycles.
	 */
	@JsonProperty("inputDeltaNames")
	private final PairList<String, String> inputDeltaNames = new PairList<>();

	/** Names of the project deltas that this worker writes to as output. */
	@JsonProperty("outputDeltaNames")
	private final PairList<String, String> outputDeltaNames = new PairList<>();

	/**
	 * Flag indicating whether the processor is rollback relevant. This information may be relevant in case
	 * of {@link JobDescriptor} collisions raising a check on whether it is safe to override the
	 * corresponding jobs.
	 */
	@JsonProperty(ROLLBACK_RELEVANT_PROPERTY)
	private final boolean rollbackRelevant;

	/**
	 * Indicates whether this is a critical job. Critical jobs are evaluated differently with respect to
	 * performance.
	 */
	@JsonProperty(IS_CRITICAL_PROPERTY)
	private final boolean isCritical;

	/**
	 * Hint information on job processing for progress prediction. Can be {@code null}.
	 */
	@JsonProperty("executionHints")
	private JobExecutionHints executionHints;

	/**
	 * The reason why this job was scheduled, e.g. used as message why a log was generated(as that can be
	 * aggregated for metrics). These should therefore be short enough to allow meaningful graphs and do NOT
	 * include such values as project names.
	 */
	@JsonProperty(SCHEDULING_REASON_PROPERTY)
	private final String schedulingReason;

	/** Constructor for creating XML trigger jobs. */
	public JobDescriptor(String projectName, ETriggerType triggerType, String triggerName, CommitDescriptor schedulingCommit, boolean rollbackRelevant, String schedulingReason) {
		// XML trigger jobs get no parameter.
		this(projectName, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, false,
				schedulingReason);
	}

	/** Constructor for creating XML trigger jobs. */
	public JobDescriptor(String projectName, ETriggerType triggerType, String triggerName, CommitDescriptor schedulingCommit, boolean rollbackRelevant, boolean isCritical, String schedulingReason) {
		this(projectName, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, isCritical,
				schedulingReason);
	}

	/** Constructor for creating privileged trigger jobs. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass, CommitDescriptor schedulingCommit, String schedulingReason) {
		// No parameter and not critical; the delegate marks privileged jobs as rollback relevant.
		this(projectName, triggerClass, schedulingCommit, null, false, schedulingReason);
	}

	/** Constructor for creating critical privileged trigger jobs. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass, CommitDescriptor schedulingCommit, boolean isCritical, String schedulingReason) {
		this(projectName, triggerClass, schedulingCommit, null, isCritical, schedulingReason);
	}

	/** Constructor for creating privileged trigger jobs. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass, CommitDescriptor schedulingCommit, String parameter,
			String schedulingReason) {
		// Privileged jobs are always rollback relevant, and their trigger name is the fully
		// qualified class name from Class.getName(); a null triggerClass throws here.
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter,
				false, schedulingReason);
	}

	/** Constructor for creating privileged trigger jobs. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass, CommitDescriptor schedulingCommit, String parameter,
			boolean isCritical, String schedulingReason) {
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter,
				isCritical, schedulingReason);
	}

	/**
	 * Constructor for Json-Deserializer.
	 * 
	 * @see #schedulingReason.
	 */
	@JsonCreator
	private JobDescriptor(@JsonProperty(PROJECT_NAME_PROPERTY) String projectName, @JsonProperty(TRIGGER_TYPE_PROPERTY) ETriggerType triggerType,
			@JsonProperty(TRIGGER_NAME_PROPERTY) String triggerName, @JsonProperty(SCHEDULING_COMMIT_PROPERTY) CommitDescriptor schedulingCommit,
			@JsonProperty(ROLLBACK_RELEVANT_PROPERTY) boolean rollbackRelevant, @JsonProperty(PARAMETER_PROPERTY) String parameter,
			@JsonProperty(IS_CRITICAL_PROPERTY) boolean isCritical,
			@JsonProperty(SCHEDULING_REASON_PROPERTY) String schedulingReason) {
		// Only the identifying fields are set here; state starts as NEW, the delta lists start
		// empty, and outputCommit and executionHints start null.
		this.projectName = projectName;
		this.triggerType = triggerType;
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.parameter = parameter;
		this.rollbackRelevant = rollbackRelevant;
		this.isCritical = isCritical;
		this.schedulingReason = schedulingReason;
	}

	/** Getter for the project name. */
	public String getProjectName() {
		return projectName;
	}

	/** Getter for the state. */
	public EJobState getState() {
		return state;
	}

	/** Setter for the state. */
	public void setState(EJobState state) {
		// Any state may be set, including going back from a completed state to NEW; no transition
		// is checked.
		this.state = state;
	}

	/** Getter for the sequence number. */
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	/** Setter for the sequence number. */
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

	/**
	 * Returns the scheduling commit (the scheduler state in which the scheduler found changes for this job
	 * (see {@link #schedulingCommit})).
	 */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/**
	 * Returns the {@link #outputCommit}. This can be {@code null}, if the processor still remains an stage
	 * after the completion of the job (e.g. CEF/WEF exceptions) or if the model processing of the job has
	 * not yet finished (e.g. if the job is still in progress).
	 */
	public CommitDescriptor getOutputCommit() {
		return outputCommit;
	}

	/**
	 * Sets the {@link #outputCommit}.
	 * 
	 * @param outputCommit
	 *            may be {@code null} (e.g. for erroneous jobs)
	 */
	public void setOutputCommit(CommitDescriptor outputCommit) {
		this.outputCommit = outputCommit;
	}

	/** Sets the execution hints. */
	public void setExecutionHints(JobExecutionHints executionHints) {
		this.executionHints = executionHints;
	}

	/** Returns the execution hints (might be {@code null}). */
	public JobExecutionHints getExecutionHints() {
		return executionHints;
	}

	/**
	 * Adds an input delta name.
	 *
	 * @param storeName
	 *            the name of the store this delta affects
	 * 
	 * @param deltaName
	 *            the name of the kind of delta. See {@link ProjectStoreUtils#DELTA_NAME}.
	 */
	public void addInputDeltaName(String storeName, String deltaName) {
		inputDeltaNames.add(storeName, deltaName);
	}

	/**
	 * Adds an output delta name.
	 *
	 * @param storeName
	 *            the name of the store this delta affects
	 * 
	 * @param deltaName
	 *            the name of the kind of delta. See {@link ProjectStoreUtils#DELTA_NAME}.
	 */
	public void addOutputDeltaName(String storeName, String deltaName) {
		this.outputDeltaNames.add(storeName, deltaName);
	}

	/**
	 * Returns {@link #inputDeltaNames} for a {@link IStore} of given name.
	 * 
	 * @param storeName
	 *            the name of the {@link IStore} the deltas are saught for.
	 */
	public List<String> getInputDeltaNamesForStore(String storeName) {
		List<String> result = new ArrayList<>();

		// Returns delta names in insertion order and keeps duplicates; an unknown store name gives
		// an empty list.
		for (int i = 0; i < this.inputDeltaNames.size(); i++) {
			if (this.inputDeltaNames.getFirst(i).equals(storeName)) {
				result.add(inputDeltaNames.getSecond(i));
			}
		}
		return result;
	}

	/** Getter for a copy of the {@link #outputDeltaNames}. */
	public PairList<String, String> getOutputDeltaNames() {
		// A copy, so changes by the caller do not reach this descriptor.
		return new PairList<>(outputDeltaNames);
	}

	/** Getter for an unmodifiable view onto the {@link #inputDeltaNames}. */
	public UnmodifiableCollection<String> getInputDeltaNames() {
		// Only the delta names are returned, without their stores, so the same name can appear
		// once per store.
		return CollectionUtils.asUnmodifiable(inputDeltaNames.extractSecondList());
	}

	/**
	 * Checks if the current {@link #inputDeltaNames} has the given {@code deltaName}.
	 *
	 * @param deltaName
	 *            the delta name which is searched for in the {@link #inputDeltaNames}.
	 */
	public boolean hasInputDeltaName(String deltaName) {
		// Matches on the delta name alone, whatever store it was added for.
		for (int i = 0; i < this.inputDeltaNames.size(); i++) {
			if (this.inputDeltaNames.getSecond(i).equals(deltaName)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// A null scheduling commit prints as "null", e.g. "p/t (@null)".
		return projectName + "/" + triggerName + " (@" + schedulingCommit + ")";
	}

	/**
	 * Returns true of the given timestamp is invalid, i.e. not greater than 0.
	 */
	public static boolean isInvalidTimestamp(long timestamp) {
		// Zero counts as invalid, so 0 and -1 are invalid and 1 is the smallest valid timestamp.
		return timestamp <= 0;
	}

	/** Getter for the parameter. */
	public String getParameter() {
		return parameter;
	}

	/** Tests if rollbacks are an issue during execution of the processor of this job. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/** Tests if this is a critical job for which differs in some operations. */
	public boolean isCritical() {
		return isCritical;
	}

	/**
	 * Checks if input for passed {@code job} is the same as the input of the current job.
	 *
	 * @param job
	 *            the other job to compare against
	 * @return {@code true} if both jobs have the same input; {@code false} else
	 */
	public boolean hasSameInput(JobDescriptor job) {
		// Project name, parameter, state and output deltas are not compared, so jobs of different
		// projects can have the same input; Objects.equals allows a null scheduling commit on
		// either side.
		return triggerType == job.triggerType
				&& triggerName.equals(job.triggerName)
				&& Objects.equals(schedulingCommit, job.schedulingCommit)
				&& inputDeltaNames.equals(job.inputDeltaNames);
	}

	/**
	 * Creates a maintenance privileged trigger.
	 * 
	 * @param triggerClass
	 *            the privileged trigger class to run
	 * @param schedulingReason
	 *            As to why the service has been triggered as stated in {@link #createMaintenanceTriggerWithParameter}
	 */
	public static JobDescriptor createMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass,
			String schedulingReason) {
		// Same as the parameterized variant with a null parameter.
		return createMaintenanceTriggerWithParameter(triggerClass, null, schedulingReason);
	}

	/**
	 * Creates a maintenance privileged trigger with a parameter to provide service specific parameters.
	 * 
	 * @param triggerClass
	 *            the privileged trigger class to run
	 * @param parameter
	 *            The parameter to run the service with.
	 * @param schedulingReason
	 *            As to why the service has been triggered. In general, this should reflect whether this JobDescriptor
	 *            was create because of registration (at the user's request or from the IndexUpdater) or at
	 *            the maintenance service's own cycle schedule. This allows, familiar usage of metrics for the
	 *            duration of the service run in the context of logs where those can otherwise not be operated on
	 *            meaningfully.
	 */
	public static JobDescriptor createMaintenanceTriggerWithParameter(Class<? extends PrivilegedTriggerBase> triggerClass,
			String parameter, String schedulingReason) {
		// Maintenance jobs use the fixed project name "##maintenance##", no scheduling commit, and
		// are rollback relevant but not critical.
		return new JobDescriptor("##maintenance##", triggerClass, null, parameter, schedulingReason);
	}

	/**
	 * Returns the schedulingReason.
	 * 
	 * @see #schedulingReason
	 */
	public String getSchedulingReason() {
		return schedulingReason;
	}

}
