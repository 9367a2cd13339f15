/*
 * Serves code city data for a project path: the request parameters are read first, then a code
 * city tree is built from the metric directory index, then laid out. loadTreemapParameters extends
 * the shared treemap options with a height metric index kept in an instance field.
 * computeTreemapNode passes that field to the builder together with the shared options, so the
 * parameters must be loaded before the node is computed. layoutTreemap places the tree in a unit
 * square rather than in the requested size.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Rectangle;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/** Code Cities Service. */
@ASolmeRioService(id = CodeCitiesService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to retrieve code city data for a metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CodeCityNode", description = "Returns code city elements for the given metrics.")
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = "height-metric", description = "The index for the metric for the height.", required = true),
		@ASolmeRioServiceParameterDoc(name = "color-metric", description = "The index for the metric used to determine the color of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = "color", description = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green)."),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = "Regular expressions the file paths have to match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = "Regular expressions the file paths may not match to be displayed.") })
public class CodeCitiesService extends TreeMapServiceBase<CodeCityNode> {

	/** The internal name of this service. */
	public static final String SERVICE_NAME = "code-city";

	/** Name of the request parameter the height metric index is read from. */
	public static final String HEIGHT_METRIC_PARAMETER = "height-metric";

	/** The index for the metric for the height. */
	private int heightMetricIndex;

	/** {@inheritDoc} */
	@Override
	protected void loadTreemapParameters(HttpQuery query) throws BadRequestException, StorageException, InternalServiceException {
		// The base class fills treemapRequestOptions here, and computeTreemapNode reads the
		// include and exclude patterns, the area and color indexes, the color default and the base
		// color from it.
		super.loadTreemapParameters(query);

		// The height metric is checked for presence before it is read, unlike the color parameter,
		// which is optional.
		query.requireParameter(HEIGHT_METRIC_PARAMETER);
		// The value is stored in instance state, so the node built later uses the height index
		// from the same request; -1 is the fallback passed to getIntParameter.
		heightMetricIndex = query.getIntParameter(HEIGHT_METRIC_PARAMETER, -1);
	}

	/** {@inheritDoc} */
	@Override
	protected CodeCityNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption) throws StorageException, TreeMapBuilderException {
		// The metric directory index and its schema are both taken for the same uniform path, and
		// the index is opened with the given history access option.
		CodeCityBuilder codeCityBuilder = new CodeCityBuilder(treemapRequestOptions.includePattern, treemapRequestOptions.excludePattern,
				openMetricDirectoryIndex(uniformPath, historyAccessOption), getMetricDirectorySchema(uniformPath), treemapRequestOptions.areaMetricIndex,
				treemapRequestOptions.colorMetricIndex, heightMetricIndex, treemapRequestOptions.colorMetricDefaultValue, treemapRequestOptions.baseColor);
		return codeCityBuilder.buildTreeMap(uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	protected CodeCityNode layoutTreemap(CodeCityNode rootNode, Rectangle requestedDimension) {
		// Area aggregates are recomputed before the layout, so the algorithm splits space by the
		// current area sums.
		rootNode.recalculateAreaAggregates();
		// requestedDimension is not used: all coordinates are normalized to a 1 by 1 rectangle.
		Rectangle dimension = new Rectangle(1, 1);
		new MixedTreeMapAlgorithm().layout(rootNode, dimension);
		// Shrinking by 0.95 runs after the layout, so it acts on the coordinates the algorithm has
		// just set.
		rootNode.shrink(0.95);
		return rootNode;
	}

}
