package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A rollback explicitly forced by a user.
 */
public class ForceRollbackTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() {
		// scheduling commit should always exist, as this trigger should only
		// be called when explicitly forcing a rollback
		CCSMAssert.isNotNull(jobDescriptor.getSchedulingCommit(),
				"Should never be scheduled without commit!");
		// This trigger only logs at warn level. By the time it executes, the rollback to this
		// commit is reported as already done.
		getLogger().warn("Previous rollback to " + jobDescriptor.getSchedulingCommit() + " was forced by user!");
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		// Cheap because execute does nothing but log.
		return ETriggerCost.CHEAP;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		// run fully isolated with priority
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

}
