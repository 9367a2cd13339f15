package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors;

import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Base class for contributors during an inter-instance comparison snapshot creation. A contributor produces an {@link
 * InstanceComparisonContributionBase} that will be part of an {@link
 * com.melnevo.index.admin.instance_comparison.snapshot_creation.InstanceComparisonSnapshotCreation}. The contributor
 * performs computations to retrieve data from the local instance.
 */
public abstract class InstanceComparisonContributorBase {

	/** Provider for the index. */
	protected final IStorageSystemProvider rootStorageSystemProvider;
	/** the timestamp up to which data should be considered. */
	protected final long endTimestamp;

	/** Constructor. */
	public InstanceComparisonContributorBase(IStorageSystemProvider rootStorageSystemProvider, long endTimestamp) {
		this.rootStorageSystemProvider = rootStorageSystemProvider;
		this.endTimestamp = endTimestamp;
	}

	/** Returns the {@link HistoryAccessOption} for the SolmeRio History Store using this instance's end timestamp, which
	 * defaults to {@link HistoryAccessOption#readTimestampUnbranched(long)}
	 */
	protected HistoryAccessOption getHistoryAccessOptionUnbranched() {
		return HistoryAccessOption.readTimestampUnbranched(endTimestamp);
	}

	/**
	 * Returns the global index partition.
	 */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() throws StorageException {
		return IndexUtils.getGlobalPartition(rootStorageSystemProvider);
	}

	/**
	 * Creates an InstanceComparisonContributionBase from this contributor, containing the actual data from the local
	 * instance.
	 */
	public abstract InstanceComparisonContributionBase createComparisonInput() throws StorageException;

	/**
	 * A legacy version of {@link #createComparisonInput()} that retrieves the data from the given server via service
	 * calls.
	 */
	public abstract InstanceComparisonContributionBase createComparisonInputLegacy(ServerDetails serverDetails) throws ServiceCallException;
}
