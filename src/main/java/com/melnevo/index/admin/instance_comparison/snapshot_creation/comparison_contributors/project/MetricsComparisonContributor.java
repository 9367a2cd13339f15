/*
 * Builds the metrics contribution for one project, either from the local storage system or, in the
 * legacy path, from a remote server through a service client. Both paths pair the project's public
 * metric schema with the metric value stored under the empty path, and both label the result
 * "Metrics" with the project alias.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;

/**
 * {@link ProjectComparisonContributorBase} implementation that compares
 * metrics.
 */
public class MetricsComparisonContributor extends ProjectComparisonContributorBase {

	/** Constructor. */
	public MetricsComparisonContributor(IStorageSystemProvider rootStorageSystemProvider, String projectId,
			String projectAlias, long endTimestamp) {
		super(rootStorageSystemProvider, endTimestamp, projectId, projectAlias);
	}

	@Override
	public MetricsComparisonContribution createComparisonInput() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem();
		// The schema index is opened with the unbranched history option and the directory index
		// with the branch-aware one, so the two values can come from different history views;
		// getValue("") reads the entry stored under the empty path.
		return new MetricsComparisonContribution("Metrics", projectAlias,
				projectStorageSystem.<MetricSchemaIndex> openProjectIndex(MetricSchemaIndex.class, "metric-schema",
						getHistoryAccessOptionUnbranched()).getPublicSchema(),
				projectStorageSystem.<MetricDirectoryIndex> openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
						getHistoryAccessOption()).getValue(""));
	}

	@Override
	public MetricsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		ServiceClient client = new ServiceClient();
		// One commit descriptor serves both calls, so the schema and the metrics are read at the
		// same point.
		CommitDescriptor defaultBranchCommitDescriptor = getCommitDescriptorDefaultBranch(serverDetails);
		// The server calls look the project up by getProjectId(), while the contribution carries
		// projectAlias as its label.
		return new MetricsComparisonContribution("Metrics", projectAlias,
				client.getMetricsSchema(getProjectId(), serverDetails, defaultBranchCommitDescriptor),
				client.getResourceMetrics("", getProjectId(), serverDetails, defaultBranchCommitDescriptor));
	}
}
