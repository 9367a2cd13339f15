/*
 * A privileged trigger that deletes the project named in its job descriptor: it removes the
 * project's storage system, then drops the project from the global project index. It also tells
 * the scheduler to take the delete-project action afterwards, to run with fully isolated priority,
 * and that its cost is expensive.
 */
package org.solmerio.engine.index.configuration;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;

/** Trigger to delete a project. */
public class DeleteProjectTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String projectName = jobDescriptor.getProjectName();
		// If this throws a StorageException, execute stops here and the project stays in the
		// global index.
		rootStorageSystemProvider.removeStorageSystem(projectName);
		ProjectIndex projectIndex = IndexUtils
				.openGlobalIndex(rootStorageSystemProvider, ProjectIndex.class);
		// The same project name used to remove the storage system above is removed from the global
		// index.
		projectIndex.removeValue(projectName);
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.DELETE_PROJECT;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return -2;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ETriggerConcurrency#PRIORITY_FULLY_ISOLATED
	 */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		// Trigger is expensive by definition.
		return ETriggerCost.EXPENSIVE;
	}

}
