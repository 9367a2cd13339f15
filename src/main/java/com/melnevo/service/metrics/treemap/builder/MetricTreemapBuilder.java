package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.service.metrics.treemap.TreeMapNode;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Builds a treemap from a {@link MetricDirectoryIndex} with the specified metric from the schema.
 */
public class MetricTreemapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/**
	 * Configures the creation of treemap given the used directory index and metric directory schema.
	 */
	public MetricTreemapBuilder(MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			MetricTreemapBuilderParameters parameters) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, parameters);
	}

	/**
	 * Configures the creation of treemap given an alternative source of metric data such as issues.
	 */
	public MetricTreemapBuilder(IssueMetricIndex issueMetricIndex,
			IMetricEvaluationContext metricEvaluationContext, HistoryAccessOption historyAccessOption,
			int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(issueMetricIndex, metricEvaluationContext, historyAccessOption, areaMetricIndex, parameters);
	}

	/**
	 * Area comes from the area metric; the label is the color metric value, falling back to the
	 * configured default when absent.
	 */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		// determineColor needs the value range computed beforehand via determineValueRange.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				formatMetricValue(
						entry.getValueOrDefault(builderParameters.colorMetricIndex,
								builderParameters.colorMetricDefault)),
				determineColor(entry));
	}
}
