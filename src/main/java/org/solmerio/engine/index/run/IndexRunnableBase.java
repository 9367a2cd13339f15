package org.solmerio.engine.index.run;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Base class for daemons operating on the SolmeRio Index. This contains common
 * logic for correct persistence access patterns and provides access to certain
 * resources (mainly indices) based on those patterns.
 */
public abstract class IndexRunnableBase {

	/** Sleep time to wait before retrying an operation that failed. */
	private static final int ERROR_SLEEP_SECONDS = 10;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The storage system provider for the entire index. */
	protected IStorageSystemProvider storageSystemProvider;

	/** The global worker index. */
	protected WorkerIndex workerIndex;

	/** The index storing projects. */
	protected ProjectIndex projectIndex;

	/** The index storing deltas. */
	protected DeltaIndex deltaIndex;

	/**
	 * Global index storing the critical events of all workers.
	 */
	protected CriticalEventWorkerLogIndex globalCriticalEventWorkerLogIndex;

	/**
	 * Global index storing the log events of all workers
	 */
	private WorkerLogIndex globalWorkerLogIndex;

	/** The specification loader. */
	protected SpecificationLoader specLoader;

	/** The lock provider. */
	protected ILockProvider lockProvider;

	/** The message broker. */
	protected IMessageBroker messageBroker;

	/**
	 * Invocation method for embedded runs using a new specification loader.
	 */
	public void runEmbedded(IStorageSystemProvider storageSystemProvider,
			ILockProvider lockProvider, IMessageBroker messageBroker)
			throws StorageException {
		runEmbedded(new SpecificationLoader(), storageSystemProvider,
				lockProvider, messageBroker);
	}

	/**
	 * Invocation method for embedded runs with provided specification loader.
	 * Sets up the storage system and starts the demons.
	 */
	public void runEmbedded(SpecificationLoader specLoader,
			IStorageSystemProvider storageSystemProvider,
			ILockProvider lockProvider, IMessageBroker messageBroker)
			throws StorageException {
		// Lock provider and message broker are assigned before any index is opened, so subclasses
		// reading them during startDemons already see them set.
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;

		// Must run before startDemons, because the demons read the indices this call opens; if it
		// throws StorageException, no demon is started and specLoader stays unset.
		setRootStorageSystem(storageSystemProvider);
		this.specLoader = specLoader;
		// Only reached after all global indices opened without a StorageException.
		startDemons();
		LOGGER.info("Successfully started " + getClass().getSimpleName());
	}

	/**
	 * Sets the root storage system (the one containing the index) and opens the
	 * required index objects within that system.
	 */
	void setRootStorageSystem(IStorageSystemProvider storageSystem)
			throws StorageException {
		this.storageSystemProvider = storageSystem;
		// Every global index below is opened in this one global partition, never in a project
		// partition.
		SchemaAwareStorageSystem globalPartition = IndexUtils
				.getGlobalPartition(storageSystemProvider);
		// Each index is opened with a null history access option, like every other index opened in
		// this class.
		workerIndex = globalPartition.openGlobalIndex(WorkerIndex.class, null);
		deltaIndex = globalPartition.openGlobalIndex(DeltaIndex.class, null);
		projectIndex = globalPartition.openGlobalIndex(ProjectIndex.class,
				null);
		globalCriticalEventWorkerLogIndex = globalPartition.openGlobalIndex(
				CriticalEventWorkerLogIndex.class, null);
		globalWorkerLogIndex = globalPartition.openGlobalIndex(
				WorkerLogIndex.class, null);
	}

	/**
	 * Starts all demons. Starting individual demons asynchronously is up to the
	 * implementations.
	 */
	protected abstract void startDemons();

	/** Opens or creates a project storage system with the given name. */
	protected SchemaAwareStorageSystem getProjectStorageSystem(
			String projectName) throws StorageException {
		// A new wrapper is built on each call, so callers that open several project indices for
		// one project open the storage system once per call.
		return new SchemaAwareStorageSystem(
				this.storageSystemProvider.openStorageSystem(projectName));
	}

	/** Opens the trigger index of the given project. */
	protected TriggerIndex openTriggerIndex(String projectName)
			throws StorageException {
		return getProjectStorageSystem(projectName).openProjectIndex(
				TriggerIndex.class, null);
	}

	/** Returns the project-specific worker log index. */
	protected final ProjectWorkerLogIndex getWorkerLogIndex(String projectName)
			throws StorageException {
		// Rejects an empty project name before any storage system is opened for it.
		CCSMAssert.isNotEmpty(projectName,
				"Parameter 'projectName' must not be empty");

		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem(projectName);
		return storageSystem.openProjectIndex(ProjectWorkerLogIndex.class,
				null);
	}

	/** Returns the global worker log index. */
	protected final WorkerLogIndex getGlobalWorkerLogIndex() {
		return globalWorkerLogIndex;
	}

	/** Writes an error message and performs a sleep. */
	protected static void errorSleep() {
		LOGGER.error("Sleeping for " + ERROR_SLEEP_SECONDS + " seconds"
				+ " and retrying.");
		// Multiplies as a long, so 10 seconds becomes 10000 milliseconds without int arithmetic;
		// the calling thread blocks for the full time.
		ThreadUtils.sleep(ERROR_SLEEP_SECONDS * 1000L);
	}
}
