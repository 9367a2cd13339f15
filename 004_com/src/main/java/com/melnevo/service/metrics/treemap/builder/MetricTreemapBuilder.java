package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.service.metrics.treemap.TreeMapNode;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Builds the data structure for a treemap based on metrics. Each node gets a
 * color assigned based on the value of a second metric.
 */
public class MetricTreemapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** The constructor for creating builders using the metrics index. */
	public MetricTreemapBuilder(MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, parameters);
	}

	/** The constructor for creating builders using issue metrics. */
	public MetricTreemapBuilder(IssueMetricIndex issueMetricIndex, MetricDirectorySchema metricDirectorySchema,
			IMetricEvaluationContext metricEvaluationContext, HistoryAccessOption historyAccessOption,
			int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(issueMetricIndex, metricDirectorySchema, metricEvaluationContext, historyAccessOption, areaMetricIndex,
				parameters);
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		// The area comes from the area metric and the label from the color metric, falling back to
		// its default when the entry has no value.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				formatMetricValue(entry.getValueOrDefault(builderParameters.colorMetricIndex,
						builderParameters.colorMetricDefault)),
				determineColor(entry));
	}

}
