package com.melnevo.service.metrics.treemap;

import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Rectangle;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Abstract base class for the treemap service.
 */
public abstract class TreeMapServiceBase<T extends TreeMapNode> extends ResourceServiceBase {

	/** Pixel height of the generated image */
	public static final String HEIGHT_PARAMETER = "height";

	/** Description for the height parameter */
	public static final String HEIGHT_DESCRIPTION = "The height for the treemap to layout.";

	/** Pixel width of the generated image */
	public static final String WIDTH_PARAMETER = "width";

	/** Description for the width parameter */
	public static final String WIDTH_DESCRIPTION = "The width for the treemap to layout.";

	/** Default width of the generated images. */
	private static final int DEFAULT_WIDTH = 4000;

	/** Default height of the generated images. */
	private static final int DEFAULT_HEIGHT = 3000;

	/** The processed request options */
	protected TreeMapRequestOptions treemapRequestOptions;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive)
			throws StorageException, BadRequestException, InternalServiceException {

		// This must run before computeTreemapNode, because it sets treemapRequestOptions, which
		// subclasses may read while building the tree.
		loadTreemapParameters(query);
		T rootNode;
		try {
			// A builder failure is reported as an internal error, while a missing root below is
			// reported as a bad request.
			rootNode = computeTreemapNode(uniformPath, historyAccessOption);
		} catch (TreeMapBuilderException e) {
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}

		if (rootNode == null) {
			throw new BadRequestException("No data available!");
		}

		// Width and height are read only after the tree is built; a malformed value still fails
		// the request with BadRequestException.
		return layoutTreemap(rootNode, getDimension(query));
	}

	/** Loads all the tree map parameters from the current request */
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		MetricDirectorySchema schema = getMetricDirectorySchema(query.getTarget(), getProjectStorageSystem());
		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema,
				isColorMetricRequired());
	}

	/**
	 * Recalculates the area aggregates of the treemap and lays it out.
	 *
	 * @param requestedDimension
	 *            once calculatedAggregates are done layout will be executed with
	 *            the given dimensions.
	 */
	protected T layoutTreemap(T rootNode, Rectangle requestedDimension) {
		// Aggregates are recomputed before layout so that the layout sizes tiles from the current
		// leaf areas; the node is laid out in place and returned.
		rootNode.recalculateAreaAggregates();

		MixedTreeMapAlgorithm mixedTreeMapAlgorithm = new MixedTreeMapAlgorithm();
		mixedTreeMapAlgorithm.layout(rootNode, requestedDimension);

		return rootNode;
	}

	/** Only required when a non-default color metric must be accounted for */
	protected boolean isColorMetricRequired() {
		// The value is passed to createTreemapRequestOptions, so subclasses that color by a metric
		// must override it.
		return false;
	}

	/** Create the treeMapNode for the given parameters */
	protected abstract T computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException, TreeMapBuilderException;

	/**
	 * This uses the given query to get the width and height of the resulting
	 * treemap.
	 */
	public static Rectangle getDimension(HttpQuery query) throws BadRequestException {
		int treemapWidth = query.getIntParameter(WIDTH_PARAMETER, DEFAULT_WIDTH);
		int treemapHeight = query.getIntParameter(HEIGHT_PARAMETER, DEFAULT_HEIGHT);
		// The rectangle is anchored at the origin; with no parameters it is 4000 by 3000.
		return new Rectangle(treemapWidth, treemapHeight);
	}
}
