/*
 * Abstract producer of instance-wide comparison inputs. It narrows both inherited factory methods,
 * the storage-based one and the legacy service-based one, so that each returns a
 * GlobalComparisonContributionBase instead of a general contribution.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global;

import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.InstanceComparisonContributorBase;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Base class for instance-wide values that should be compared. */
public abstract class GlobalComparisonContributorBase extends InstanceComparisonContributorBase {

	/** Constructor. */
	public GlobalComparisonContributorBase(IStorageSystemProvider rootStorageSystemProvider, long endTimestamp) {
		super(rootStorageSystemProvider, endTimestamp);
	}

	/**
	 * The narrowed return type lets callers use the result as a global contribution without
	 * casting.
	 */
	@Override
	public abstract GlobalComparisonContributionBase createComparisonInput() throws StorageException;

	/**
	 * The legacy path builds the same kind of contribution from calls to a remote server instead
	 * of from opened storage.
	 */
	@Override
	public abstract GlobalComparisonContributionBase createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException;
}
