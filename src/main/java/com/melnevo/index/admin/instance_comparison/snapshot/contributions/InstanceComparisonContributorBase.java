package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * A contributor calculates a specific contribution for both the remote and local
 * instance.
 */
public abstract class InstanceComparisonContributorBase<CONTEXT extends IComparisonContributorContext> {

	protected final CONTEXT context;

	protected InstanceComparisonContributorBase(CONTEXT context) {
		this.context = context;
	}

	/**
	 * Calculates the contribution.
	 * 
	 * @throws SolmeRioException
	 */
	public abstract InstanceComparisonContributionBase createComparisonInput()
			throws SolmeRioException;

	/**
	 * Opens the global storage system of the context's index layer.
	 */
	protected GlobalStorageSystem getGlobalStorageSystem() throws StorageException {
		// This opens a new global storage system on every call, so callers that need it twice open
		// it twice.
		return context.indexLayer().openGlobalStorageSystem();
	}

	protected HistoryAccessOption getHistoryAccessOptionUnbranched() {
		// History is read up to the context's end timestamp without branch information.
		return HistoryAccessOption.readTimestampUnbranched(context.endTimestamp());
	}
}
