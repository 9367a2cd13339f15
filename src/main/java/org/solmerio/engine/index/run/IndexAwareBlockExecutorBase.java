package org.solmerio.engine.index.run;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.bundle.BundleException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.SolmeRioInstrumentation;
import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.EnvironmentException;
import org.solmerio.engine.core.driver.error.ErrorLocation;
import org.solmerio.engine.core.driver.instance.ExecutionContext;
import org.solmerio.engine.core.driver.instance.InstanceOutput;
import org.solmerio.engine.core.driver.instance.ProcessorInstance;
import org.solmerio.engine.core.driver.specification.ProcessorSpecification;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.JobExecutionHints;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.EStorageAccessAttribute;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IStoreDecorator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.reflect.ClassType;

/**
 * Runs one index trigger as a block. Each execute compiles the trigger and opens the indexes, raw
 * stores and deltas it declares. These are added to the block properties under
 * "<store>.<attribute>" keys, together with the commit and project name. The block is then run,
 * and afterwards the commit is taken from its output. Subclasses supply the temp directory, the
 * deltas and the project name.
 */
public abstract class IndexAwareBlockExecutorBase {

	/** Name of the trigger to execute */
	private final String triggerName;

	/** The description of the index block setup */
	private final String triggerDescription;

	/** The name of the project we are currently running on */
	private final String projectName;

	/**
	 * The properties for the block processors. This equals the given properties, plus the added store, delta, commit
	 * and project name parameters.
	 */
	protected final ListMap<String, Object> properties;

	/** The trigger to execute */
	protected BlockTrigger trigger;

	/**
	 * Descriptor of the commit we want to execute the block for. May be <code>null</code> if no commit was specified.
	 */
	private CommitDescriptor commit = null;

	/** Log events from the block execution */
	private List<LoggingEventTransport> loggingEvents = new ArrayList<LoggingEventTransport>();

	/** Processor instance for the index block */
	private ProcessorInstance configInstance;

	/** Recording stores of the block execution */
	protected final PairList<String, RecordingStore> recordingStores = new PairList<>();

	/** List containing all input deltas of the block */
	private final List<KeyDelta> inputDeltas = new ArrayList<KeyDelta>();

	/** Profiling monitor for processors. */
	private IProfilingMonitor profilingMonitor;

	/** Commit resolver to use when accessing historized indexes. */
	protected final CommitResolver commitResolver = new CommitResolver();

	/** Execution hints for this job. Might be null. */
	private JobExecutionHints executionHints;

	/**
	 * Constructor creating an index aware block executor.
	 * 
	 * @param triggerName
	 *            the name of the trigger to execute
	 * @param projectName
	 *            the name of the projects on which we are currently executing this block
	 * @param properties
	 *            properties for the processor instances in the block
	 */
	protected IndexAwareBlockExecutorBase(String triggerName, String triggerDescription, String projectName,
			ListMap<String, Object> properties) {
		this.triggerName = triggerName;
		this.triggerDescription = triggerDescription;
		this.projectName = projectName;
		// Parameters added during execute go into this map.
		this.properties = new ListMap<String, Object>(properties);
	}

	/**
	 * Sets the commit we want to execute the block for. This will be substituted for the value of the commit parameter.
	 * If the block does not provide a commit at its output, it will also be used as the block output. This should be
	 * set before executing the block. May be <code>null</code> to indicate no commit exists.
	 */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/**
	 * Descriptor of the commit the block is or was executed on. Usually the block will contain the commit at its
	 * output. If no commit is provided at the end, the commit we started the block for is used. This value is
	 * <code>null</code> if no commit was found or specified.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Execution hints for this job. Might be null. */
	public JobExecutionHints getExecutionHints() {
		return executionHints;
	}

	/** Sets {@link #executionHints}. */
	public void setExecutionHints(JobExecutionHints executionHints) {
		this.executionHints = executionHints;
	}

	/** Returns log events as generated during the block execution. */
	public List<LoggingEventTransport> getLoggingEvents() {
		// Empty until a block has run. It is then replaced by the events collected during that
		// run.
		return loggingEvents;
	}

	/**
	 * Returns the logging events of the given levels
	 * 
	 * @param levels
	 *            the levels to filter for
	 * @return the filtered logs
	 */
	public List<LoggingEventTransport> getLoggingEventsForLevels(Set<ELogLevel> levels) {
		List<LoggingEventTransport> result = new ArrayList<>();
		for (LoggingEventTransport log : loggingEvents) {
			// Keeps the original event order and only the events whose level is in the given set.
			// An empty set gives an empty list.
			if (levels.contains(log.getLevel())) {
				result.add(log);
			}
		}
		return result;
	}

	/**
	 * Can be used from test code to access the output of the run block.
	 */
	public ProcessorInstance getConfigInstance() {
		return configInstance;
	}

	/**
	 * Executes the block in test mode. This will also update the commit descriptor index before execution.
	 * 
	 * @throws StorageException
	 * @throws TriggerCompilationException
	 * 
	 */
	public void executeInTestMode(SpecificationLoader specificationLoader,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws DriverException, StorageException, TriggerCompilationException {
		checkAndUpdateCommitDescriptorIndex(projectStorageSystem);
		execute(specificationLoader, projectStorageSystem, globalStorageSystem);
	}

	/**
	 * Checks whether the commit descriptor associated with this run is present in the commit descriptor index. If not,
	 * the commit descriptor index is updated.
	 */
	private void checkAndUpdateCommitDescriptorIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Without a commit there is nothing to insert.
		if (commit == null) {
			return;
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(
				CommitDescriptorIndex.class, null);
		ParentedCommitDescriptor storedCommit = commitDescriptorIndex.getCommit(commit);
		// An existing entry is left as it is, even if its parents differ from those computed
		// below.
		if (storedCommit != null) {
			// exists => do not update
			return;
		}

		List<ParentedCommitDescriptor> commitsOnSameBranch = commitDescriptorIndex.getCommitsForBranch(commit
				.getBranchName());
		List<CommitDescriptor> parentCommits = Collections.emptyList();
		if (!commitsOnSameBranch.isEmpty()) {
			// The new commit gets a single parent: the greatest descriptor on its branch by their
			// natural ordering. On an empty branch it is inserted with no parents.
			parentCommits = Collections.singletonList(Collections.max(commitsOnSameBranch));
		}
		commitDescriptorIndex.insertCommit(new ParentedCommitDescriptor(commit, parentCommits));
	}

	/**
	 * Executes the block for which the object was created.
	 * 
	 * @throws TriggerCompilationException
	 */
	public void execute(SpecificationLoader specificationLoader, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws DriverException, StorageException,
			TriggerCompilationException {
		trigger = new TriggerCompiler(projectStorageSystem.getSchema(), specificationLoader,
				globalStorageSystem.getSchema()).compile(triggerName, triggerDescription);

		if (trigger.isRescheduleOnError() && trigger.getRescheduleDelaySeconds() > 0) {
			// Waits before any store is opened. The delay is given in seconds, so a delay of 30
			// sleeps 30000 ms. A delay of zero or less never sleeps.
			ThreadUtils.sleep(1000 * trigger.getRescheduleDelaySeconds());
		}

		ProcessorSpecification configSpecification = loadConfigSpecification(specificationLoader);

		// All parameter values must be in properties before the declaration is built from them
		// below.
		fillIndexAttributes(projectStorageSystem);
		fillPreviousIndexAttributes(projectStorageSystem);
		fillRawStoreAttributes(projectStorageSystem);
		fillGlobalIndexAttributes(globalStorageSystem);
		fillDeltaAttributes();
		fillCommitAttribute();
		fillProjectNameAttribute();

		ProcessorDeclaration configDeclaration = new ProcessorDeclaration(configSpecification, properties);
		configInstance = configDeclaration.instantiate();

		// The consumer is registered before the block runs so that the commit value can still be
		// taken with consumeValue afterwards.
		InstanceOutput commitOutput = findCommitOutput(configInstance);
		if (commitOutput != null) {
			commitOutput.addConsumer();
		}

		executeBlock();

		if (commitOutput != null) {
			updateCommitFromOutput(commitOutput);
		}
	}

	/**
	 * Load the configuration specification of the trigger that should be executed
	 */
	private ProcessorSpecification loadConfigSpecification(SpecificationLoader specificationLoader)
			throws DriverException, BundleException {
		ProcessorSpecification configSpecification = specificationLoader.getProcessorSpecification(trigger
				.getProcessorSpecificationName());
		if (configSpecification == null) {
			throw new BundleException(EDriverExceptionType.PROCESSOR_CLASS_NOT_FOUND, "No processor with name "
					+ trigger.getProcessorSpecificationName() + " found!", new ErrorLocation(getClass()));
		}
		return configSpecification;
	}

	/**
	 * Fill the parameters of the config of the block with global indexes opened in the correct transaction.
	 * 
	 * @param globalStorageSystem
	 *            the globalStorageSystem where the parent commit can be found
	 * @throws StorageException
	 *             if an error occurred while accessing the stores or the previous commit.
	 */
	private void fillGlobalIndexAttributes(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		fillIndexAttributes(trigger.getReadOnlyGlobalStores(), globalStorageSystem,
				EStorageAccessAttribute.READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME.getAttributeName(), true);
		fillIndexAttributes(trigger.getReadWriteGlobalStores(), globalStorageSystem,
				EStorageAccessAttribute.READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME.getAttributeName(), false);
	}

	/**
	 * Fill in the parameters of the config of the block with indexes opened in the correct transaction.
	 * 
	 * @throws StorageException
	 *             if an error occurred while accessing the stores or the previous commit.
	 */
	private void fillIndexAttributes(SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		fillIndexAttributes(trigger.getReadOnlyStores(), schemaAwareStorageSystem,
				EStorageAccessAttribute.READ_ONLY_INDEX_ATTRIBUTE_NAME.getAttributeName(), true);
		fillIndexAttributes(trigger.getWriteStores(), schemaAwareStorageSystem,
				EStorageAccessAttribute.READ_WRITE_INDEX_ATTRIBUTE_NAME.getAttributeName(), false);
	}

	/**
	 * Fill in the parameters of the config of the block with indexes opened in the correct transaction.
	 * 
	 * @param stores
	 *            The stores to be opened
	 * @param schemaAwareStorageSystem
	 *            the storage system where the store can be found
	 * @param attributeName
	 *            The type of the indexes
	 * @param readOnly
	 *            Whether the indexes are read-only
	 * 
	 * @throws StorageException
	 *             if an error occurred while accessing the stores or the previous commit.
	 */
	private void fillIndexAttributes(Collection<String> stores, SchemaAwareStorageSystem schemaAwareStorageSystem,
			String attributeName, boolean readOnly) throws StorageException {
		for (String storeName : stores) {
			IndexSchema schema = schemaAwareStorageSystem.getSchema();
			// The decorator is set on the shared schema and applies to the stores opened until it
			// is reset to null after the index is added. Every index open in this loop must
			// therefore happen between these two points.
			installDecoratorBeforeIndexOpen(storeName, schema, readOnly);
			SchemaEntry schemaEntry = schema.getEntry(storeName);
			HistoryAccessOption historyAccess = determineHistoryAccess(storeName, schemaEntry, readOnly,
					schemaAwareStorageSystem);

			IndexBase index;
			// A historized store gets no history access only when it is read-only and branched and
			// no commit holds data for it. In that case the block sees an empty in-memory index
			// instead of failing. A non-historized store also gets null, but is opened normally.
			if (historyAccess == null && schemaEntry.isHistorized()) {
				// no commit exists so create an empty index
				index = createIndexForCommit(Optional.empty(), storeName, createIndexClass(schemaEntry),
						schemaAwareStorageSystem);
			} else {
				index = schemaAwareStorageSystem.openIndexInternal(createIndexClass(schemaEntry),
						Optional.of(storeName), historyAccess);
			}

			// The key combines the store name as written in the trigger with the attribute, for
			// example "<originalName>.<attributeName>".
			properties.add(trigger.getOriginalStoreName(storeName) + "." + attributeName, index);
			schema.setDecorator(null);
		}
	}

	/**
	 * Determines the history access for a given schema entry.
	 * 
	 * @param readOnly
	 *            if the access is read or write
	 * @return the access option, or null if no historized access is necessary or possible
	 * @throws AssertionError
	 *             if this is a historized access with no existing commit
	 * @throws StorageException
	 *             If an error occurred while reading the commit info
	 */
	private HistoryAccessOption determineHistoryAccess(String storeName, SchemaEntry schemaEntry, boolean readOnly,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws AssertionError, StorageException {
		if (!schemaEntry.isHistorized()) {
			// no historised access required => return null
			return null;
		}

		// Historized access needs a commit to select a state. Without one, the run stops here.
		CCSMAssert.isFalse(commit == null, "Expected valid commit for accessing historized store " + storeName
				+ " but was null");

		// This raw store with options applied is used only to resolve commits, not handed to the
		// block.
		IStore rawStore = schemaAwareStorageSystem.getSchema().applyStoreOptions(schemaEntry,
				schemaAwareStorageSystem.openStore(storeName), true, null);

		if (readOnly) {
			// A branched read uses the commit that the resolver finds to hold data for this store,
			// not necessarily the requested commit.
			if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
				Optional<CommitDescriptor> resolvedCommit = commitResolver.resolveCommit(commit, rawStore,
						schemaAwareStorageSystem);
				if (!resolvedCommit.isPresent()) {
					// no commit exists that holds data for this store => return null so the caller can handle this
					return null;
				}

				return HistoryAccessOption.readTimestamp(resolvedCommit.get().getBranchName(), resolvedCommit.get()
						.getTimestamp());
			}

			// An unbranched read goes straight to the requested commit's timestamp, with no
			// resolution.
			return HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp());
		}

		// read-write access
		HistoryAccessOption historyAccess;
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			// Reads see the head state, and writes are stored under this commit's timestamp.
			historyAccess = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp());
		} else {
			historyAccess = HistoryAccessOption.readHeadWriteTimestampUnbranched(commit.getTimestamp());
		}
		// The write is parented on the first parent commit, resolved against this store. This may
		// be an earlier commit that holds data for it. If nothing resolves, for example on a root
		// commit, no explicit parent is set.
		Optional<CommitDescriptor> parentCommit = commitResolver.resolveCommit(
				getParentCommit(schemaAwareStorageSystem), rawStore, schemaAwareStorageSystem);
		if (parentCommit.isPresent()) {
			historyAccess.setExplicitParentCommit(parentCommit.get().getBranchName(), parentCommit.get().getTimestamp());
		}
		return historyAccess;
	}

	/**
	 * Fill in the parameters of the config of the block with previous indexes opened in the correct transaction.
	 * 
	 * @throws StorageException
	 *             if an error occurred while accessing the stores or the previous commit.
	 */
	private void fillPreviousIndexAttributes(SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		for (String storeName : trigger.getReadOnlyPreviousStores()) {
			IndexSchema schema = schemaAwareStorageSystem.getSchema();
			installDecoratorBeforeIndexOpen(storeName, schema, true);

			SchemaEntry schemaEntry = schema.getEntry(storeName);
			// Previous indexes are only meaningful for historized stores, since they are read at a
			// parent commit.
			CCSMAssert.isTrue(schemaEntry.isHistorized(), "Expected historized store!");
			IStore rawStore = schemaAwareStorageSystem.getSchema().applyStoreOptions(schemaEntry,
					schemaAwareStorageSystem.openStore(storeName), true, null);

			String key = trigger.getOriginalStoreName(storeName) + ".";
			// The attribute suffix decides whether the parameter receives a single index or an
			// array over all parents.
			if (trigger.isReadOnlyPreviousAllParentsStore(storeName)) {
				key += EStorageAccessAttribute.READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME.getAttributeName();
			} else {
				key += EStorageAccessAttribute.READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME.getAttributeName();
			}

			properties.add(key, buildPreviousIndexParameterValue(schemaAwareStorageSystem, storeName, rawStore,
					createIndexClass(schemaEntry)));
			schema.setDecorator(null);
		}
	}

	/**
	 * Creates the correct parameter value for the given 'previous' storeName. This can either be a single index or an
	 * array of indexes in case all parents of the commit should be taken into account.
	 * 
	 * @param schemaAwareStorageSystem
	 *            the storage system to use
	 * @param storeName
	 *            the name of the store to access
	 * @param rawStore
	 *            the raw store with options already applied to it
	 * @param indexClass
	 *            the class of the index
	 * @return the index or an array of indexes.
	 * @throws StorageException
	 *             if an error occurred while reading the parent commits.
	 */
	private Object buildPreviousIndexParameterValue(SchemaAwareStorageSystem schemaAwareStorageSystem,
			String storeName, IStore rawStore, Class<IndexBase> indexClass) throws StorageException {
		// single commit specified => return single index
		if (!trigger.isReadOnlyPreviousAllParentsStore(storeName)) {
			// The index is opened at the resolved first parent. If no commit resolves, the
			// processor receives an empty in-memory index.
			return createIndexForCommit(
					commitResolver.resolveCommit(getParentCommit(schemaAwareStorageSystem), rawStore,
							schemaAwareStorageSystem), storeName, indexClass, schemaAwareStorageSystem);
		}

		// all parents => return array
		List<CommitDescriptor> allParents = commitResolver.getParentedCommit(commit, schemaAwareStorageSystem)
				.getParentCommits();
		// The array is created with the index class as its component type rather than as
		// IndexBase[], so a parameter declared with the concrete index array type can take it. It
		// has one entry per parent, in parent order. For example, a commit with two parents gives
		// a length of 2, and a root commit gives an empty array.
		Object array = Array.newInstance(indexClass, allParents.size());
		for (int i = 0; i < allParents.size(); i++) {
			IndexBase index = createIndexForCommit(
					commitResolver.resolveCommit(allParents.get(i), rawStore, schemaAwareStorageSystem), storeName,
					indexClass, schemaAwareStorageSystem);
			Array.set(array, i, index);
		}

		return array;
	}

	/**
	 * Returns the first parent commit.
	 * 
	 * @throws StorageException
	 *             If an error occurred while accessing the storage
	 */
	private CommitDescriptor getParentCommit(SchemaAwareStorageSystem schemaAwareStorageSystem)
			throws StorageException {
		CCSMAssert.isFalse(commit == null, "Expected valid commit for accessing historized store "
				+ CollectionUtils.getAny(trigger.getReadOnlyPreviousStores()) + " but was null");

		ParentedCommitDescriptor parentedCommit = commitResolver.getParentedCommit(commit, schemaAwareStorageSystem);
		CCSMAssert.isNotNull(parentedCommit, "Could not load commit info for commit " + commit);

		// Returns null when the commit has no parents, for example a root commit.
		if (parentedCommit.getParentCommits().isEmpty()) {
			return null;
		}

		return parentedCommit.getParentCommits().get(0);
	}

	/**
	 * Open an index for a given store at a certain commit.
	 * 
	 * @param commit
	 *            the commit to use for the history access. If empty, an InMemoryStore is used as backing store
	 * @param storeName
	 *            The name of the store
	 * @param indexClass
	 *            the class of the index
	 * @throws StorageException
	 *             If an error occurred while reading the store
	 */
	private static IndexBase createIndexForCommit(Optional<CommitDescriptor> commit, String storeName,
			Class<IndexBase> indexClass, SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		if (!commit.isPresent()) {
			// if no commit existed simply create an in memory store to pass to the index
			try {
				// The index class must have a public constructor taking an IStore. Any reflection
				// failure is rethrown as a StorageException naming the store.
				return indexClass.getConstructor(IStore.class).newInstance(new InMemoryStore());
			} catch (Exception e) {
				throw new StorageException("Failed to create index for " + storeName + " (index class " + indexClass
						+ ")", e);
			}
		}

		// Reads at the given commit's branch and timestamp.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.get().getBranchName(), commit
				.get().getTimestamp());
		return schemaAwareStorageSystem.openIndexInternal(indexClass, Optional.of(storeName), historyAccess);
	}

	/**
	 * Return the class of the index for a given schema entry.
	 * 
	 * @throws AssertionError
	 *             If the class could not be loaded which should not occur normally.
	 */
	@SuppressWarnings("unchecked")
	private static Class<IndexBase> createIndexClass(SchemaEntry schemaEntry) throws AssertionError {
		String indexClassName = schemaEntry.getIndexClass();
		try {
			// Loaded and initialized through the current thread's context class loader.
			return (Class<IndexBase>) Class.forName(indexClassName, true, Thread.currentThread()
					.getContextClassLoader());
		} catch (ClassNotFoundException e) {
			// should not happen, this should have been caught by the trigger compiler!
			throw new AssertionError("Should not happen as the trigger compiler was executed before!", e);
		}
	}

	/**
	 * Fill in the parameters of the config of the block with raw stores opened in the correct transaction.
	 * 
	 * @throws StorageException
	 *             if an error occurred while accessing the stores or the previous commit.
	 */
	private void fillRawStoreAttributes(SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		for (String storeName : trigger.getReadRawStores()) {
			IndexSchema schema = schemaAwareStorageSystem.getSchema();
			// No decorator is installed for raw stores, so they are passed on as opened, with only
			// the store options applied.
			IStore rawStore = schema.applyStoreOptions(schema.getEntry(storeName),
					schemaAwareStorageSystem.openStore(storeName), true, null);

			String parameterName = trigger.getOriginalStoreName(storeName) + "."
					+ EStorageAccessAttribute.RAW_STORE_ATTRIBUTE_NAME.getAttributeName();

			properties.add(parameterName, rawStore);
		}
	}

	/**
	 * Fill in the parameters of the config of the block with deltas opened in the correct transaction.
	 * 
	 * @throws StorageException
	 *             if an error occurred while accessing the deltas.
	 */
	private void fillDeltaAttributes() throws StorageException {
		for (String deltaName : trigger.getExpectedDeltaStoreNames()) {
			String parameterName = trigger.getOriginalStoreName(deltaName) + "."
					+ EStorageAccessAttribute.DELTA_ATTRIBUTE_NAME.getAttributeName();
			KeyDelta delta = getDeltaForIndex(deltaName);

			// The delta is kept so that getInputDeltaSize and getInputDeltas can report it after
			// the run.
			inputDeltas.add(delta);
			properties.add(parameterName, delta);
		}
	}

	/** Sets the current commit identifier for the "commit" parameter. */
	private void fillCommitAttribute() {
		if (commit != null && trigger.isCommitParameterPresent()) {
			// Only set when a commit exists and the trigger declares a commit parameter. Otherwise
			// the parameter receives no value here.
			properties.add("commit.value", commit);
		}
	}

	/**
	 * Sets the current project Name for the "projectname" parameter.
	 */
	private void fillProjectNameAttribute() {
		if (trigger.isProjectNameParameterPresent()) {
			// The value is the name passed to the constructor, not the result of getProjectName.
			properties.add("projectname.autowired", projectName);
		}
	}

	/**
	 * Executes the index block.
	 * 
	 * @throws EnvironmentException
	 */
	private void executeBlock() throws EnvironmentException {
		SolmeRioInstrumentation instrumentation = new SolmeRioInstrumentation() {

			@Override
			public IProfilingMonitor getProfilingMonitor() {
				// The field is read on each call, so a monitor set before executeBlock is the one
				// used.
				return profilingMonitor;
			}
		};

		// The appender is set up before execution so that the events logged during the block can
		// be collected afterwards.
		MelnevoLogAppender.init();

		ExecutionContext executionContext = new ExecutionContext(getTempDir());

		// If execute throws, loggingEvents keeps its earlier value and the execution context is
		// not shut down.
		configInstance.execute(executionContext, instrumentation);
		loggingEvents = MelnevoLogAppender.getLogEventTransports();
		executionContext.performShutdown();
	}

	/**
	 * Update the commit object using the given outputs. If no timestamp output exists, the existing is used. If the
	 * output exists, but its value is <code>null</code>, the timestamp will be <code>null</code> too.
	 */
	private void updateCommitFromOutput(InstanceOutput commitOutput) {
		Object value = null;
		try {
			if (commitOutput.hasValue()) {
				value = commitOutput.consumeValue();
			}
		} catch (DeepCloneException e) {
			// should not happen
			CCSMAssert.fail("Error cloning timestamp: " + e.getMessage());
		}

		// The commit becomes null both when the output has no value and when the value is not a
		// CommitDescriptor. It keeps its previous value only when there is no commit output at
		// all.
		if (value == null) {
			commit = null;
		} else if (value instanceof CommitDescriptor) {
			commit = (CommitDescriptor) value;
		} else {
			// should never happen
			commit = null;
		}
	}

	/**
	 * Hook method to return the temp dir to use for the block execution.
	 */
	protected abstract File getTempDir();

	/**
	 * Returns the delta for the given store.
	 * 
	 * @param storeName
	 *            the name of the store for which to retrieve the delta. This is the name within the system, e.g.
	 *            "sum".
	 */
	protected abstract KeyDelta getDeltaForIndex(String storeName) throws StorageException;

	/** Setup "decorator" for read-only access or recording blocks (i.e. instrumentation). */
	protected void installDecoratorBeforeIndexOpen(final String storeName, IndexSchema schema, boolean readOnly) {
		if (readOnly) {
			schema.setDecorator(new IStoreDecorator() {
				@Override
				public IStore decorate(IStore store) {
					return new ReadOnlyStore(store);
				}
			});
		} else if (executionHints == null || executionHints.isDeltaRequired(storeName)) {
			schema.setDecorator(new IStoreDecorator() {
				@Override
				public IStore decorate(IStore store) {
					// Every store decorated while this decorator is installed is recorded under
					// storeName. Writes to a store are only recorded when there are no hints, or
					// when the hints say its delta is needed. Otherwise no decorator is set.
					RecordingStore recordingStore = new RecordingStore(store);
					recordingStores.add(storeName, recordingStore);
					return recordingStore;
				}
			});
		}
	}

	/**
	 * Returns the commit output for the given instance (if it exists). A commit output means a declared output with the
	 * commit type. If none of these exist we return null.
	 */
	private static InstanceOutput findCommitOutput(ProcessorInstance instance) {
		if (!instance.getOutput().isPresent()) {
			return null;
		}

		InstanceOutput output = instance.getOutput().get();
		// Only an output declared with exactly the CommitDescriptor type counts. Any other output
		// type yields null.
		if (output.getDeclaration().getType().equals(new ClassType(CommitDescriptor.class))) {
			return output;
		}
		return null;
	}

	/** Returns the size of all input deltas as the sum of the sizes of the individual deltas. */
	public int getInputDeltaSize() {
		int inputDeltaSize = 0;
		for (KeyDelta delta : inputDeltas) {
			inputDeltaSize += delta.size();

		}
		return inputDeltaSize;
	}

	/**
	 * Returns the input deltas of the block.
	 */
	public UnmodifiableList<KeyDelta> getInputDeltas() {
		return CollectionUtils.asUnmodifiable(inputDeltas);
	}

	/**
	 * Returns the name of the project
	 */
	protected abstract String getProjectName();

	/** {@link #profilingMonitor} */
	public IProfilingMonitor getProfilingMonitor() {
		return profilingMonitor;
	}

	/** {@link #profilingMonitor} */
	public void setProfilingMonitor(IProfilingMonitor profilingMonitor) {
		this.profilingMonitor = profilingMonitor;
	}
}
