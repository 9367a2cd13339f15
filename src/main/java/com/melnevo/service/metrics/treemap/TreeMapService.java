/*
 * Serves a treemap for one metric. The base class reads the area metric, the color metric, the
 * base color, the file patterns and the min/max color bounds from the query into fields. It then
 * calls computeTreemapNode here and lays out the result. This method packs those fields into
 * builder parameters and picks a MetricTreemapBuilder backed either by the issue metric index or
 * by the metric directory index of the path. Because the color metric is declared required, a
 * request without one is rejected before anything is built.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilder;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service to retrieve treemap data for a metric. */
@ASolmeRioService(id = "treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to retrieve treemap data for a metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns a treemap for the given metric.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TreeMapServiceBase.AREA_METRIC_PARAMETER, description = TreeMapServiceBase.AREA_METRIC_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = TreeMapServiceBase.COLOR_METRIC_PARAMETER, description = TreeMapServiceBase.COLOR_METRIC_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = TreeMapServiceBase.WIDTH_PARAMETER, description = TreeMapServiceBase.WIDTH_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapServiceBase.HEIGHT_PARAMETER, description = TreeMapServiceBase.HEIGHT_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapServiceBase.COLOR_PARAMETER, description = TreeMapServiceBase.COLOR_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapServiceBase.INCLUDED_FILES_PARAMETER, description = TreeMapServiceBase.INCLUDED_FILES_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapServiceBase.EXCLUDED_FILES_PARAMETER, description = TreeMapServiceBase.EXCLUDED_FILES_DESCRIPTION) })
public class TreeMapService extends TreeMapServiceBase<TreeMapNode> {

	/** {@inheritDoc} */
	@Override
	protected boolean isColorMetricRequired() {
		// With true, initColorMetrics in the base class throws a BadRequestException when the
		// color-metric parameter is missing.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// These fields are set by loadTreemapParameters, so this method relies on processQuery
		// having loaded the query parameters first.
		MetricTreemapBuilderParameters parameters = new MetricTreemapBuilderParameters(includePattern, excludePattern,
				colorMetricIndex, colorMetricDefaultValue, baseColor, specifiedMinValue, specifiedMaxValue);

		MetricTreemapBuilder metricTreemapBuilder;
		// Issue metric paths read from the issue metric index through an evaluation context built
		// from the service info, logger and current user. All other paths read the metric
		// directory index at the requested history option, together with its schema.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			IMetricEvaluationContext metricEvaluationContext = new MetricEvaluationContext(getServiceInfo(), "",
					getLogger(), getUser());
			metricTreemapBuilder = new MetricTreemapBuilder(openIssueMetricIndex(), metricEvaluationContext,
					historyAccessOption, areaMetricIndex, parameters);
		} else {
			metricTreemapBuilder = new MetricTreemapBuilder(openMetricDirectoryIndex(uniformPath, historyAccessOption),
					getMetricDirectorySchema(uniformPath), areaMetricIndex, parameters);
		}

		// If the builder returns null, processQuery in the base class answers with a
		// BadRequestException ("No data available!"). Otherwise the base class aggregates the
		// areas and lays out the tree.
		return metricTreemapBuilder.buildTreeMap(uniformPath);
	}
}
