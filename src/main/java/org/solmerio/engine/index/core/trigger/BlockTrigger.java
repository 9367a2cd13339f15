package org.solmerio.engine.index.core.trigger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.enums.EnumUtils;

/** An index processor block trigger. */
public class BlockTrigger implements ITrigger {

	/**
	 * The default maximum delta size produced by one execution of this trigger. Can be overridden in the trigger
	 * definition.
	 */
	public static final int DEFAULT_DELTA_SIZE = 500;

	/** The name of this trigger */
	private final String name;

	/** The name of the processor specification this trigger executes */
	private final String processorSpecificationName;

	/** Stores which are hidden from this trigger */
	private final Set<String> hiddenIndexes = new HashSet<>();

	/** The stores accessed by this trigger in read-only mode. */
	private final Set<String> readOnlyStores = new HashSet<>();

	/** Read-only previous indexes. */
	private final Set<String> readOnlyPreviousStores = new HashSet<>();

	/** Read-only previous indexes that require recursive pass of requests to all parents. */
	private final Set<String> readOnlyPreviousStoresAllParents = new HashSet<>();

	/** Read-only raw stores. */
	private final Set<String> readRawStores = new HashSet<>();

	/** Read-only global stores. */
	private final Set<String> readOnlyGlobalStores = new HashSet<>();

	/** Read-write global stores. */
	private final Set<String> readWriteGlobalStores = new HashSet<>();

	/** The stores accessed by this trigger in read-write mode. */
	private final Set<String> readWriteStores = new HashSet<>();

	/** The stores for which this trigger is a transitive writer. */
	private final Set<String> transitiveWriteStores = new HashSet<>();

	/** The stores for which this trigger is a transitive write-blocking reader. */
	private final Set<String> transitiveWriteBlockingReadStores = new HashSet<>();

	/** Stores with which the trigger can block writes across revisions. */
	private final Set<String> crossCommitBlockingWriteStores = new HashSet<>();

	/** The deltas for which consistency is required. */
	private final Set<String> expectedDeltas = new HashSet<>();

	/** Map used to map renamed store names to and from their origin. */
	private final BidirectionalMap<String, String> originalToRenamedStore = new BidirectionalMap<>();

	/** The original store names we have seen during compilation. */
	private final Set<String> originalStoreNames = new HashSet<>();

	/**
	 * Overall expected cost of this trigger including the cost of its preceding triggers in execution order.
	 */
	private int expectedOverallCost = -1;

	/*
	 * We use non-final fields for the parameters, so that they maintain their default values even if a parameter is not
	 * specified for this trigger.
	 */

	/** @see ESchedulingParameter#COST */
	private ETriggerCost cost = ETriggerCost.NORMAL;

	/** True if the trigger descriptor has the commit parameter ($c). */
	private boolean commitParameterPresent = false;

	/** True if the trigger descriptor has the project name parameter ($p). */
	private boolean projectNameParameterPresent = false;

	/** @see ESchedulingParameter#MAX_DELTA_SIZE */
	private int maxOutputDeltaSize = DEFAULT_DELTA_SIZE;

	/** @see ESchedulingParameter#PERIOD_SECONDS */
	private int periodSeconds = 0;

	/** @see ESchedulingParameter#WARM_UP_ITERATIONS */
	private int warmUpIterations = 0;

	/** @see ESchedulingParameter#CONCURRENCY */
	private ETriggerConcurrency concurrency = ETriggerConcurrency.ISOLATED;

	/** @see ESchedulingParameter#RUN_TO_EXHAUSTION */
	private boolean runToExhaustion = false;

	/** @see ESchedulingParameter#MERGE_INPUT_DELTAS */
	private boolean mergeInputDeltas = false;

	/** @see ESchedulingParameter#IGNORE_FOR_ROLLBACK */
	private boolean rollbackRelevant = true;

	/** @see ESchedulingParameter#RESCHEDULE_ON_ERROR */
	private boolean rescheduleOnError = false;

	/** @see ITrigger#getRescheduleDelaySeconds() */
	private int rescheduleDelaySeconds = 0;

	/** @see ESchedulingParameter#LOW_PRIO */
	private boolean lowPrio = false;

	/** Constructs a new block trigger. */
	public BlockTrigger(String triggerName, String processorSpecificationName,
			Map<String, String> triggerParameters, Map<String, String> indexRenameMap, Set<String> hiddenIndexes)
			throws TriggerCompilationException {
		// Fields are set before the parameters are processed because the error messages built
		// while parsing include the trigger name.
		name = triggerName;
		this.processorSpecificationName = processorSpecificationName;
		this.hiddenIndexes.addAll(hiddenIndexes);
		for (Map.Entry<String, String> entry : triggerParameters.entrySet()) {
			processParameter(entry.getKey(), entry.getValue());
		}
		// The renames are filled after the parameters, so a parameter error is reported before any
		// rename conflict.
		fillRenameMapping(triggerName, indexRenameMap);
	}

	/** Processes a single parameter in the key-value pairs extracted from the trigger definition */
	private void processParameter(String key, String value) throws TriggerCompilationException {
		// An unknown key throws here, so the default branch below is reached only if a new enum
		// constant gets no case.
		ESchedulingParameter parameter = getSchedulingParameterFromKey(key);
		switch (parameter) {
		case MAX_DELTA_SIZE:
			// Zero or negative values are rejected, so maxOutputDeltaSize is either the default
			// 500 or at least 1.
			maxOutputDeltaSize = parsePositiveIntParameter(key, value);
			break;
		case PERIOD_SECONDS:
			// A value of 0 can't be configured; periodSeconds stays 0 only when the parameter is
			// absent, which is what isPeriodic tests.
			periodSeconds = parsePositiveIntParameter(key, value);
			break;
		case WARM_UP_ITERATIONS:
			warmUpIterations = parsePositiveIntParameter(key, value);
			break;
		case CONCURRENCY:
			concurrency = getTriggerConcurrency(value);
			break;
		case COST:
			cost = getTriggerCost(value);
			break;
		case RUN_TO_EXHAUSTION:
			// Boolean.parseBoolean treats anything other than a case-insensitive "true" as false,
			// so a misspelled value silently disables the flag.
			runToExhaustion = Boolean.parseBoolean(value);
			break;
		case MERGE_INPUT_DELTAS:
			mergeInputDeltas = Boolean.parseBoolean(value);
			break;
		case IGNORE_FOR_ROLLBACK:
			// The parameter means "ignore", so the stored flag is the inverse:
			// "ignoreForRollback=true" gives rollbackRelevant false.
			rollbackRelevant = !Boolean.parseBoolean(value);
			break;
		case RESCHEDULE_ON_ERROR:
			rescheduleOnError = Boolean.parseBoolean(value);
			break;
		case LOW_PRIO:
			lowPrio = Boolean.parseBoolean(value);
			break;

		default:
			CCSMAssert.fail("Unknown parameter: " + parameter);
		}
	}

	/** Returns the concurrency set for this trigger. */
	private ETriggerConcurrency getTriggerConcurrency(String value) throws TriggerCompilationException {
		// Matching is case-insensitive, so "parallel" and "PARALLEL" both give PARALLEL; null
		// means no constant matched.
		ETriggerConcurrency concurrencyValue = EnumUtils.valueOfIgnoreCase(ETriggerConcurrency.class, value);
		if (concurrencyValue == null) {
			throw new TriggerCompilationException("Unknown concurrency mode for trigger " + name + ": " + value);
		}

		return concurrencyValue;
	}

	/** Returns the cost set for this trigger. */
	private ETriggerCost getTriggerCost(String value) throws TriggerCompilationException {
		ETriggerCost costValue = EnumUtils.valueOfIgnoreCase(ETriggerCost.class, value);
		if (costValue == null) {
			throw new TriggerCompilationException("Unknown cost value for trigger " + name + ": " + value);
		}
		return costValue;
	}

	/** Returns the scheduling parameter for the given key. @throws TriggerCompilationException */
	private ESchedulingParameter getSchedulingParameterFromKey(String key) throws TriggerCompilationException {
		ESchedulingParameter parameter = ESchedulingParameter.getParameter(key);
		if (parameter == null) {
			throw new TriggerCompilationException("Unknown parameter for trigger " + name + ": " + key);
		}
		return parameter;
	}

	/** Parses an parameter as an integer and checks if the parameter is set positive */
	private int parsePositiveIntParameter(String key, String value) throws TriggerCompilationException {
		try {
			// Non-numeric text, an empty string and values beyond the int range all raise
			// NumberFormatException and are reported as invalid numbers.
			int intValue = Integer.parseInt(value);
			if (intValue <= 0) {
				throw new TriggerCompilationException(
						"Trigger parameter " + key + " in " + name + " must be positive!");
			}
			return intValue;
		} catch (NumberFormatException e) {
			throw new TriggerCompilationException(
					"Trigger parameter " + key + " in " + name + " must be a valid number!");
		}
	}

	/** Fills the store rename mapping container */
	private void fillRenameMapping(String triggerName, Map<String, String> indexRenameMap)
			throws TriggerCompilationException {
		for (Map.Entry<String, String> entry : indexRenameMap.entrySet()) {
			// Rejecting a duplicate source or target keeps the map one-to-one, so
			// getOriginalStoreName can reverse any rename without ambiguity.
			if (originalToRenamedStore.containsFirst(entry.getKey())) {
				throw new TriggerCompilationException("Trigger " + triggerName
						+ " contains duplicate rename for store " + entry.getKey());
			}
			if (originalToRenamedStore.containsSecond(entry.getValue())) {
				throw new TriggerCompilationException("Trigger " + triggerName
						+ " contains duplicate rename target (store " + entry.getValue() + ")");
			}
			originalToRenamedStore.put(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the name of this trigger. */
	public String getName() {
		return name;
	}

	/** Returns the name of the processor specification this trigger executes. */
	public String getProcessorSpecificationName() {
		return processorSpecificationName;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// low priority triggers are ordered after the others
		if (lowPrio) {
			// A larger index runs later, so low-priority triggers (1) are ordered after all others
			// (0).
			return 1;
		}

		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPeriodic() {
		return periodSeconds > 0;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return concurrency;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRunToExhaustion() {
		return runToExhaustion;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMergeInputDeltas() {
		return mergeInputDeltas;
	}

	/** Checks if the commit parameter ($c) is present */
	public boolean isCommitParameterPresent() {
		return commitParameterPresent;
	}

	/** Checks if the project name parameter ($p) is present */
	public boolean isProjectNameParameterPresent() {
		return projectNameParameterPresent;
	}

	/** The maximum output delta size of this trigger. */
	public int getMaxOutputDeltaSize() {
		return maxOutputDeltaSize;
	}

	/** Returns the period in seconds for the given warm up level. */
	public int getPeriodSeconds(int executionsSoFar) {
		// During warm-up a periodic trigger runs every second; for example, with warmup=3 and
		// periodSeconds=60, executions 0 to 2 get 1 and later ones get 60.
		if (executionsSoFar < warmUpIterations) {
			return 1;
		}
		return periodSeconds;
	}

	/**
	 * Returns true if the trigger is periodic and has warm-up iterations.
	 */
	public boolean isExternalDataTrigger() {
		// isPeriodic is required as well, because warmup alone without periodSeconds has no
		// effect.
		return isPeriodic() && warmUpIterations > 0;
	}

	/** Returns the set of names of expected deltas. */
	public UnmodifiableSet<String> getExpectedDeltaStoreNames() {
		return CollectionUtils.asUnmodifiable(expectedDeltas);
	}

	/** Returns the read-only stores. */
	public UnmodifiableSet<String> getReadOnlyStores() {
		return CollectionUtils.asUnmodifiable(readOnlyStores);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<String> getReadOnlyPreviousStores() {
		return CollectionUtils.asUnmodifiable(readOnlyPreviousStores);
	}

	/** Returns whether the given store is a read-only previous store that is read from all parents. */
	public boolean isReadOnlyPreviousAllParentsStore(String storeName) {
		return readOnlyPreviousStoresAllParents.contains(storeName);
	}

	/** Returns the stores which should only be read. */
	public UnmodifiableSet<String> getReadOnlyGlobalStores() {
		return CollectionUtils.asUnmodifiable(readOnlyGlobalStores);
	}

	/** Returns the stores which should be read and written. */
	public UnmodifiableSet<String> getReadWriteGlobalStores() {
		return CollectionUtils.asUnmodifiable(readWriteGlobalStores);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadStores() {
		// This returns a fresh union of the read-only and raw stores; deltas, previous stores and
		// global stores are not included.
		return CollectionUtils.unionSet(readOnlyStores, readRawStores);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<String> getWriteStores() {
		return CollectionUtils.asUnmodifiable(readWriteStores);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<String> getTransitiveWriteStores() {
		return CollectionUtils.asUnmodifiable(transitiveWriteStores);
	}

	/** Adds transitive write stores for this trigger. */
	void addTransitiveWriteStores(Collection<String> stores) {
		transitiveWriteStores.addAll(stores);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<String> getTransitiveWriteBlockingReadStores() {
		return CollectionUtils.asUnmodifiable(transitiveWriteBlockingReadStores);
	}

	/** Adds the transitive write blocking reads for this trigger. */
	void addTransitiveWriteBlockingReadStores(Collection<String> stores) {
		transitiveWriteBlockingReadStores.addAll(stores);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<String> getCrossCommitBlockingWriteStores() {
		return CollectionUtils.asUnmodifiable(crossCommitBlockingWriteStores);
	}

	/** Adds a store for cross-commit blocking for this trigger. See {@link #crossCommitBlockingWriteStores}. */
	void addCrossCommitWriteBlockingStore(String store) {
		crossCommitBlockingWriteStores.add(store);
	}

	/** Returns store names of raw resource indexes that this trigger needs. */
	public UnmodifiableSet<String> getReadRawStores() {
		return CollectionUtils.asUnmodifiable(readRawStores);
	}

	/** Returns all store names, which are pushed through the flow in this revision. */
	public Set<String> getAllInputStoresForCurrentRevision() {
		return CollectionUtils.unionSet(readOnlyStores, readRawStores, expectedDeltas);
	}

	/** Adds stores which this trigger needs. Returns null for hidden stores. */
	String addStorageAccess(EStorageAccessAttribute accessAttribute, String originalStoreName) {
		// A hidden store is skipped before it is recorded, so it never counts as a used rename and
		// never joins any access set.
		if (hiddenIndexes.contains(originalStoreName)) {
			return null;
		}
		// The original name is recorded even if renamed, so getUnusedRenameStoreNames can find
		// renames that were never referenced.
		originalStoreNames.add(originalStoreName);
		String storeName = originalToRenamedStore.getSecond(originalStoreName);
		if (storeName == null) {
			storeName = originalStoreName;
		}

		switch (accessAttribute) {
		case READ_ONLY_INDEX_ATTRIBUTE_NAME:
			readOnlyStores.add(storeName);
			break;

		case READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME:
			// The missing break is deliberate: an all-parents store must also be a previous store,
			// so that getReadOnlyPreviousStores includes it.
			readOnlyPreviousStoresAllParents.add(storeName);
			// fall through

		case READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME:
			readOnlyPreviousStores.add(storeName);
			break;
		case READ_WRITE_INDEX_ATTRIBUTE_NAME:
			readWriteStores.add(storeName);
			break;

		case RAW_STORE_ATTRIBUTE_NAME:
			readRawStores.add(storeName);
			break;

		case DELTA_ATTRIBUTE_NAME:
			expectedDeltas.add(storeName);
			break;
		case READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME:
			readOnlyGlobalStores.add(storeName);
			break;
		case READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME:
			readWriteGlobalStores.add(storeName);
			break;
		default:
			CCSMAssert.fail("Unsupported access attribute: " + accessAttribute);
		}
		// Returns the renamed name, or the original when no rename exists; callers must use this
		// name from here on.
		return storeName;
	}

	/** true to be parametrized by commit (knows current index) */
	void setCommitParameterPresent(boolean commitParameterPresent) {
		this.commitParameterPresent = commitParameterPresent;
	}

	/** true to be parametrized by project */
	void setProjectNameParameterPresent(boolean projectNameParameterPresent) {
		this.projectNameParameterPresent = projectNameParameterPresent;
	}

	/**
	 * Returns all store names used in the rename mapping which are not used for this trigger's accesses.
	 */
	Set<String> getUnusedRenameStoreNames() {
		// The copy keeps removeAll from altering the rename map's own key set.
		Set<String> unusedNames = new HashSet<>(originalToRenamedStore.getFirstSet());
		unusedNames.removeAll(originalStoreNames);
		return unusedNames;
	}

	/** Returns the original store name (prior to renaming) for a given renamed store name. */
	public String getOriginalStoreName(String renamedStoreName) {
		// Names with no rename map to themselves, which mirrors the fallback in addStorageAccess.
		String originalName = originalToRenamedStore.getFirst(renamedStoreName);
		if (originalName == null) {
			return renamedStoreName;
		}
		return originalName;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getName();
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** Returns whether this trigger is relevant for rollbacks. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRescheduleOnError() {
		return rescheduleOnError;
	}

	/** {@inheritDoc} */
	@Override
	public int getRescheduleDelaySeconds() {
		return rescheduleDelaySeconds;
	}

	/** {@inheritDoc} */
	@Override
	public void setRescheduleDelaySeconds(int seconds) {
		rescheduleDelaySeconds = seconds;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return cost;
	}

	/** Sets the expected overall cost */
	void setExpectedOverallCost(int expectedOverallCost) {
		this.expectedOverallCost = expectedOverallCost;
	}

	/**
	 * In contrast to {@link #getExpectedCost()} this value includes the cost of all triggers that execute before this
	 * in the processing stack. The value is bounded below by the intrinsic cost.
	 */
	@Override
	public int getExpectedOverallCost() {
		// The overall cost is -1 until it is set, so the intrinsic cost is used until then.
		return Math.max(expectedOverallCost, getExpectedCost().getCost());
	}
}
