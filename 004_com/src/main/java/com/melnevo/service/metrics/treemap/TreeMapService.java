/*
 * Serves treemap data for a project path by building a TreeMapNode from the request options in
 * treemapRequestOptions and choosing the metric source from the path. Issue metric paths are read
 * from the issue metric index, with the schema IssueMetricIndex creates and an evaluation context.
 * Every other path reads the metric directory index and schema for that path. Both routes give the
 * same area metric index and filter and colour parameters to a MetricTreemapBuilder, which
 * produces the tree.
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

/**
 * Service to retrieve {@link TreeMapNode}s for specified metrics and paths. Options
 * are used to configure the layout algorithm and the aesthetics.
 */
@ASolmeRioService(id = "treemap", scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to retrieve treemap data for a metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns a treemap for the given metric.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.AREA_METRIC_PARAMETER, description = TreeMapRequestOptions.AREA_METRIC_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.COLOR_METRIC_PARAMETER, description = TreeMapRequestOptions.COLOR_METRIC_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.COLOR_PARAMETER, description = TreeMapRequestOptions.COLOR_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.INCLUDED_FILES_PARAMETER, description = TreeMapRequestOptions.INCLUDED_FILES_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.EXCLUDED_FILES_PARAMETER, description = TreeMapRequestOptions.EXCLUDED_FILES_DESCRIPTION) })
public class TreeMapService extends TreeMapServiceBase<TreeMapNode> {

	// Returning true means that, when this flag reaches
	// TreeMapRequestOptions.createTreemapRequestOptions, a request without the color-metric
	// parameter fails with BadRequestException.
	@Override
	protected boolean isColorMetricRequired() {
		return true;
	}

	/**
	 * Builds the treemap for the given path using a {@link MetricTreemapBuilder}.
	 */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// Bundles the include and exclude patterns, the colour metric index and its default, the
		// base colour and the min/max colouring bounds. With options from
		// createTreemapRequestOptions, the exclude pattern may be null and either bound is -1 when
		// the request gave none.
		MetricTreemapBuilderParameters parameters = new MetricTreemapBuilderParameters(
				treemapRequestOptions.includePattern, treemapRequestOptions.excludePattern,
				treemapRequestOptions.colorMetricIndex, treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, treemapRequestOptions.specifiedMinValue, treemapRequestOptions.specifiedMaxValue);

		MetricTreemapBuilder metricTreemapBuilder;

		// For issue metric paths the builder gets the issue metric index, the schema
		// IssueMetricIndex creates and an evaluation context. It also receives the history option
		// directly, since the index is not opened at it here.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			IMetricEvaluationContext metricEvaluationContext = new MetricEvaluationContext(getServiceInfo(), "",
					getLogger(), getUser());
			metricTreemapBuilder = new MetricTreemapBuilder(openIssueMetricIndex(), IssueMetricIndex.createMetricSchema(),
					metricEvaluationContext, historyAccessOption, treemapRequestOptions.areaMetricIndex, parameters);
		} else {
			// Other paths open the metric directory index already at historyAccessOption and use
			// that path's schema, so this builder takes no history option or evaluation context.
			metricTreemapBuilder = new MetricTreemapBuilder(openMetricDirectoryIndex(uniformPath, historyAccessOption),
					getMetricDirectorySchema(uniformPath), treemapRequestOptions.areaMetricIndex, parameters);
		}

		// The tree is rooted at uniformPath; StorageException and TreeMapBuilderException from
		// building propagate to the caller.
		return metricTreemapBuilder.buildTreeMap(uniformPath);
	}

}
