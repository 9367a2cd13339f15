/*
 * Maps each uniform-path type to the metric retrieval strategy that reads its metrics. Every
 * strategy is built on the same project storage, global storage and current user. The shorter
 * overload passes TestMetricRetrievalStrategy's default partition set to the full one, and only
 * the test implementation and execution cases use that set. Spec items get a composite: two
 * work-item strategies over different index names, one of them filtered by metric name, joined and
 * wrapped in a recalculating strategy. Spec-item queries wrap a query strategy around that same
 * composite.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/**
 * Creates specific {@link IMetricRetrievalStrategy} implementations.
 * 
 */
public class MetricRetrievalStrategyFactory {

	/** Returns the specific strategy. Use this method where no filtering is required */
	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser) {
		// The default partition set only changes the TEST_IMPLEMENTATION and TEST_EXECUTION
		// results; every other type ignores it.
		return getStrategy(uniformPathType, TestMetricRetrievalStrategy.DEFAULT_ALL_PARTITIONS, projectStorageSystem, globalStorageSystem,
				currentUser);
	}

	/**
	 * Returns the specific strategy.
	 * 
	 * @param visibleTestPartitions
	 *            subset of visible partitions. Generally all available partitions.
	 */
	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType, Set<String> visibleTestPartitions,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser) {

		// A switch expression over an enum with no default must name every constant to compile, so
		// a new EType forces a case here; a null type throws NullPointerException.
		return switch (uniformPathType) {
		// Single issue items share the query strategy used for issue queries.
		case ISSUE_QUERY, ISSUE_ITEM -> new IssueQueryMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser);
		case SPEC_ITEM_QUERY -> getSpecItemQueryStrategy(visibleTestPartitions, projectStorageSystem, globalStorageSystem, currentUser);
		case SPEC_ITEM -> getSpecItemStrategy(projectStorageSystem, globalStorageSystem, currentUser);
		case TEST_QUERY -> new TestQueryMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser);
		case NON_CODE -> new NonCodeMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser);

		// Both test types share one strategy, and this is the only case that is handed the visible
		// partitions.
		case TEST_IMPLEMENTATION, TEST_EXECUTION -> new TestMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser,
				visibleTestPartitions);

		case CODE -> new CodeMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser);

		case ARCHITECTURE -> new ArchitectureMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser);

		case EXECUTION_UNIT -> new ExecutionUnitMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser);
		};
	}

	/**
	 * Builds the query strategy on the spec-item strategy obtained by recursing into getStrategy
	 * with SPEC_ITEM, so queries draw on the same combined metrics as single spec items. The
	 * partition set is forwarded but unused by that case.
	 */
	private static @NonNull DynamicMetricRecalculatingMetricRetrievalStrategy getSpecItemQueryStrategy(Set<String> visibleTestPartitions,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser) {
		SpecItemQueryMetricRetrievalStrategy queryMetrics = new SpecItemQueryMetricRetrievalStrategy(projectStorageSystem,
				globalStorageSystem, currentUser, EType.SPEC_ITEM,
				getStrategy(EType.SPEC_ITEM, visibleTestPartitions, projectStorageSystem, globalStorageSystem, currentUser));
		// Query and single-item strategies both end up inside a
		// DynamicMetricRecalculatingMetricRetrievalStrategy.
		return new DynamicMetricRecalculatingMetricRetrievalStrategy(queryMetrics);
	}

	private static @NonNull IMetricRetrievalStrategy getSpecItemStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser) {
		// Reads the index set named "metric-schema", "metrics-dir" and "metric-trend".
		WorkItemMetricRetrievalStrategy defaultCodeMetrics = new WorkItemMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem,
				currentUser, "metric-schema", "metrics-dir", "metric-trend");
		// The two predicates match metric names listed in INCLUDED_DEFAULT_METRICS or starting
		// with "Number of Findings". The casts give the method reference and the lambda a target
		// type inside List.of.
		@SuppressWarnings("null")
		MetricHidingRetrievalStrategy reducedCodeMetrics = MetricHidingRetrievalStrategy.ofMetrics(
				List.of((Predicate<String>) WorkItemMetricRetrievalStrategy.INCLUDED_DEFAULT_METRICS::contains,
						(Predicate<String>) metric -> metric.startsWith("Number of Findings")),
				defaultCodeMetrics);

		WorkItemMetricRetrievalStrategy specItemSpecificMetrics = new WorkItemMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem,
				currentUser, "work-item-metrics-schema", "work-item-metrics-directory", "work-item-metrics-trend");
		// Spec-item-specific metrics come first in the list, followed by the name-filtered default
		// metrics.
		CombiningMetricRetrievalStrategy specItemMetrics = new CombiningMetricRetrievalStrategy(
				List.of(specItemSpecificMetrics, reducedCodeMetrics));
		return new DynamicMetricRecalculatingMetricRetrievalStrategy(specItemMetrics);
	}
}
