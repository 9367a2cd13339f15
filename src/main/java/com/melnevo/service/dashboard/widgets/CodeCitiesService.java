/*
 * Serves code city data for a project path as a tree of CodeCityNode values. Request parameters
 * are read first: this class adds the height metric index to the values the inherited loader
 * reads. computeTreemapNode then passes those settings, plus the metric directory index and schema
 * for the path, to a CodeCityBuilder. layoutTreemap places the resulting tree in a unit square and
 * shrinks every level, so nested buildings stay apart.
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

/**
 * Service to render a code city.
 */
@ASolmeRioService(id = CodeCitiesService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)

@ASolmeRioServiceDoc(description = "Service to retrieve code city data for a metric.")

@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CodeCityNode", description = "Returns code city elements for the given metrics.")

@ASolmeRioServiceParameterDocs({
		// Of these, only height-metric is read in this class. The parameters area-metric,
		// color-metric and height-metric are marked required.
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeCitiesService.HEIGHT_METRIC_PARAMETER, description = "The index for the metric for the height.", required = true),
		@ASolmeRioServiceParameterDoc(name = "color-metric", description = "The index for the metric used to determine the color of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = "color", description = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green)."),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = "Regular expressions the file paths have to match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = "Regular expressions the file paths may not match to be displayed.") })
public class CodeCitiesService extends TreeMapServiceBase<CodeCityNode> {

	/** The id of this service. */
	public static final String SERVICE_NAME = "code-city";

	/** Parameter name for the index of the height metric. */
	public static final String HEIGHT_METRIC_PARAMETER = "height-metric";

	/**
	 * The index of the metric to enumerate for the height of the buildings.
	 */
	private int heightMetricIndex;

	/** {@inheritDoc} */
	@Override
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// Runs the inherited parameter loading first, so the base settings are in place before the
		// height metric is read.
		super.loadTreemapParameters(query);

		// Makes height-metric mandatory at request time, which matches its required flag in the
		// parameter docs.
		query.requireParameter(HEIGHT_METRIC_PARAMETER);
		heightMetricIndex = query.getIntParameter(HEIGHT_METRIC_PARAMETER, -1);
	}

	/** {@inheritDoc} */
	@Override
	protected CodeCityNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {

		// heightMetricIndex is set only by loadTreemapParameters, so that method must run before
		// this one for the builder to see the requested metric.
		CodeCityBuilder codeCityBuilder = new CodeCityBuilder(includePattern, excludePattern,
				openMetricDirectoryIndex(uniformPath, historyAccessOption), getMetricDirectorySchema(uniformPath),
				areaMetricIndex, colorMetricIndex, heightMetricIndex, colorMetricDefaultValue, baseColor);
		return codeCityBuilder.buildTreeMap(uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	protected CodeCityNode layoutTreemap(CodeCityNode rootNode, Rectangle requestedDimension) {

		// Recomputes the area aggregates before the layout, so the layout works from areas that
		// match the current tree.
		rootNode.recalculateAreaAggregates();
		// The layout target is a 1 by 1 square, so rectangles come out as fractions of a unit
		// square.
		Rectangle dimension = new Rectangle(1, 1);

		new MixedTreeMapAlgorithm().layout(rootNode, dimension);

		// Each level is scaled by 0.95 around its own centre. If the root fills the unit square,
		// its centre 0.5 gives an offset of 0.5 - 0.475 = 0.025, so the root ends at x = 0.025
		// with width 0.95.
		rootNode.shrink(0.95);
		return rootNode;
	}
}
