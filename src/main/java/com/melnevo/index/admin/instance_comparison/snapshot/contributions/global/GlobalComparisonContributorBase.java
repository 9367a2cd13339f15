/*
 * Binds the generic contributor base to the global context, so subclasses read instance-wide data
 * instead of per-project data.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Contributor that compares aspects of the global aspects of the Melnevo
 * instance.
 */
public abstract class GlobalComparisonContributorBase
		extends InstanceComparisonContributorBase<IComparisonContributorContext.GlobalContext> {

	protected GlobalComparisonContributorBase(IComparisonContributorContext.GlobalContext context) {
		super(context);
	}

	/**
	 * Narrows the return type to a global contribution and the thrown exception to
	 * StorageException, so callers can rely on both.
	 */
	@Override
	public abstract GlobalComparisonContributionBase createComparisonInput() throws StorageException;
}
