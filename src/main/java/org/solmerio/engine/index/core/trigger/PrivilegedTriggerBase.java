package org.solmerio.engine.index.core.trigger;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for internal Java triggers.
 */
public abstract class PrivilegedTriggerBase implements ITrigger {

	/** {@value} */
	protected static final int HIGH_PRIORITY_EXECUTION_ORDER = -1;

	/** {@value} */
	protected static final int HIGHEST_PRIORITY_EXECUTION_ORDER = -2;

	/** Access to all index information for the current project. */
	protected IStorageSystemProvider rootStorageSystemProvider;

	/** Provide access to the current job and resource. */
	protected JobDescriptor jobDescriptor;

	/** Logger */
	private ILogger logger;

	/** Provides access to the blocks, triggers, and parsers. */
	protected SpecificationLoader specificationLoader;

	/** Provides a mechanism to measure the time. */
	protected IProfilingMonitor profilingMonitor;

	/** Provides a mechanism to perform distributed locking. */
	protected ILockProvider lockProvider;

	/** Provide access to scheduler */
	protected IMessageBroker messageBroker;

	/** Provides access to instance specific variables and configuration */
	protected InstanceConfiguration instanceConfiguration;

	/** Factory method for triggers */
	public static PrivilegedTriggerBase createTrigger(String triggerClassName)
			throws TriggerCompilationException {
		try {
			// trigger classes must be on the classpath
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// Passing true runs the class's static initializers here, so a failure in them
			// surfaces during this call.
			Class<?> clazz = Class.forName(triggerClassName, true, loader);
			// Needs a public no-argument constructor. A class that is not a PrivilegedTriggerBase
			// fails the cast with ClassCastException, which this catch does not wrap.
			return (PrivilegedTriggerBase) clazz.newInstance();
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException e) {
			throw new TriggerCompilationException(e);
		}
	}

	/**
	 * Set services. This is the starting point where details of the existing
	 * setup are made available to the trigger. Only future versions of the
	 * trigger base class should touch this method, triggers themselves should
	 * use {@link #postInitHook()} if need be.
	 */
	public final void init(JobDescriptor jobDescriptor,
			IStorageSystemProvider storageSystemProvider, ILogger logger,
			SpecificationLoader specificationLoader,
			IProfilingMonitor profilingMonitor, ILockProvider lockProvider,
			IMessageBroker messageBroker,
			InstanceConfiguration instanceConfiguration) {
		this.jobDescriptor = jobDescriptor;
		this.rootStorageSystemProvider = storageSystemProvider;
		this.logger = logger;
		this.specificationLoader = specificationLoader;
		this.profilingMonitor = profilingMonitor;
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;
		this.instanceConfiguration = instanceConfiguration;
		// Runs last so the hook sees every service field already set. Calling it earlier would
		// hand subclasses null services.
		postInitHook();
	}

	/** Get the logger. */
	protected ILogger getLogger() {
		return logger;
	}

	/**
	 * Returns the name of the default branch. Opens the {@link CommitDescriptorIndex}
	 * every time this method is called. 
	 */
	protected String getDefaultBranchName() throws StorageException {
	  // Opens a fresh storage system and commit index on each call, so callers that need the name
	  // repeatedly should keep the result.
	  SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
            rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName()));
	  CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
	  return commitIndex.getDefaultBranchName();
	}

	/** Execute the trigger. This is the main entry point. */
	public abstract void execute() throws SolmeRioException;

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ISOLATED;
	}

	@Override
	public int getExecutionOrderIndex() {
		// The default is the high-priority order. HIGHEST_PRIORITY_EXECUTION_ORDER is the only
		// lower value declared here.
		return HIGH_PRIORITY_EXECUTION_ORDER;
	}

	@Override
	public boolean isRunToExhaustion() {
		return false;
	}

	@Override
	public boolean isMergeInputDeltas() {
		return false;
	}

	@Override
	public boolean isPeriodic() {
		return false;
	}

	@Override
	public boolean isRescheduleOnError() {
		return false;
	}

	@Override
	public int getRescheduleDelaySeconds() {
		return 0;
	}

	/**
	 * Deliberately a no-op, so getRescheduleDelaySeconds keeps returning 0 whatever is passed.
	 */
	@Override
	public void setRescheduleDelaySeconds(int rescheduleDelaySeconds) {
		// ignore
	}

	/**
	 * By default the trigger declares no store access at all. Subclasses that read or write stores
	 * declare them by overriding these methods.
	 */
	@Override
	public Set<String> getReadStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getTransitiveWriteBlockingReadStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		return Collections.emptySet();
	}

	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** Hook for subclasses that is called at the end of {@link #init}. */
	@SuppressWarnings("unused")
	protected void postInitHook() {
		// do nothing
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	@Override
	public int getExpectedOverallCost() {
		// Derived from getExpectedCost, so overriding that one method changes both values.
		return getExpectedCost().getCost();
	}

	@Override
	public boolean preserveInCaseOfRollback() {
		return true;
	}

}
