/*
 * Builds a metrics contribution for one project under the contributor name "Metrics". The schema
 * is read from the metric-schema index with the unbranched history option. The directory entry,
 * looked up by an empty name, is read from the metrics-dir index at the branch and end timestamp
 * chosen by getHistoryAccessOption.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class MetricsComparisonContributor extends ProjectComparisonContributorBase {

	@SuppressWarnings("unused")
	public MetricsComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public MetricsComparisonContribution createComparisonInput() throws StorageException {
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem();

		String projectId = context.publicProjectId().toString();
		return new MetricsComparisonContribution("Metrics", projectId,
				projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
										"metric-schema", getHistoryAccessOptionUnbranched())
							.getPublicSchema(),
				projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
											"metrics-dir", getHistoryAccessOption())
									.getMetricDirectoryEntry(""));
	}
}
