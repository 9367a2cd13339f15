package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project;

import com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.InstanceComparisonContributorBase;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;

/** Base class for project-specific values that should be compared. */
public abstract class ProjectComparisonContributorBase extends InstanceComparisonContributorBase {

	/** Project id. */
	private final String projectId;

	/** Project alias. */
	protected final String projectAlias;

	/** Constructor. */
	public ProjectComparisonContributorBase(IStorageSystemProvider rootStorageSystemProvider, long endTimestamp,
			String projectId, String projectAlias) {
		super(rootStorageSystemProvider, endTimestamp);
		this.projectId = projectId;
		this.projectAlias = projectAlias;
	}

	@Override
	public abstract ProjectComparisonContributionBase createComparisonInput() throws StorageException;

	@Override
	public abstract ProjectComparisonContributionBase createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException;

	/**
	 * Returns the {@link CommitDescriptor} on the default branch of the remote
	 * server at the end timestamp.
	 */
	protected CommitDescriptor getCommitDescriptorDefaultBranch(ServerDetails serverDetails)
			throws ServiceCallException {
		ServiceClient client = new ServiceClient();
		// The default branch name is read from the remote server and paired with the local end
		// timestamp.
		return new CommitDescriptor(client.getDefaultBranchName(getProjectId(), serverDetails), endTimestamp);
	}

	/** Returns a storage system scoped to the contributor's project. */
	protected SchemaAwareStorageSystem getProjectStorageSystem() throws StorageException {
		// A new wrapper is created on each call over the project's storage system.
		return new SchemaAwareStorageSystem(rootStorageSystemProvider.openStorageSystem(projectId));
	}

	/**
	 * Returns {@link HistoryAccessOption} to read the project's default branch at
	 * the end timestamp.
	 */
	protected HistoryAccessOption getHistoryAccessOption() throws StorageException {
		// The default branch name is read from the local commit descriptor index on every call.
		CommitDescriptorIndex commitDescriptorIndex = getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		// Reading at the end timestamp lets both instances be compared at the same point in time.
		return HistoryAccessOption.readTimestamp(defaultBranchName, endTimestamp);
	}

	/** Project Id. */
	public String getProjectId() {
		return projectId;
	}
}
