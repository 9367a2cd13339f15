package com.melnevo.service.audit;

import com.melnevo.service.audit.RedundantLiteralService.RedundantLiteralInfo;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Service to render a treemap visualizing the search results of the redundant
 * literal audit. Nodes are labeled with the matched literals count within that
 * node. Also, the color of every node is represented by blend between
 * [white:blue]. The stronger the blue is for a node, the more redundant
 * literals are contained within that node in respect to the other nodes.
 */
@ASolmeRioService(id = "redundant-literal-treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "minLiteral", methods = EHttpMethod.GET, description = "The minimum literal size in characters.", required = false),

		@ASolmeRioServiceParameterDoc(name = "minOccurrences", methods = EHttpMethod.GET, description = "The minimum occurrences of a literal.", required = false),

		@ASolmeRioServiceParameterDoc(name = "localScopeMetric", methods = EHttpMethod.GET, description = "Constraint the redundant literals to a given path or architecture.", required = false),

		@ASolmeRioServiceParameterDoc(name = "include-regex", methods = EHttpMethod.GET, description = "Regular expression for included literals", required = false),

		@ASolmeRioServiceParameterDoc(name = "exclude-regex", methods = EHttpMethod.GET, description = "Regular expression to exclude literals", required = false)

})
public class RedundantLiteralTreeMapService extends ResourceServiceBase {

	/** Service name */
	public static final String SERVICE_NAME = "redundant-literal-treemap";

	/**
	 * Parameter name for activating the color gradation.
	 */
	public static final String COLOR_GRADATION = "color-gradation";

	/** The list of all redundant literals of the project. */
	private List<RedundantLiteralInfo> redundantLiterals = new ArrayList<>();

	/** The builder used for creating the treemap. */
	private RedundantLiteralTreeMapBuilder redundantLiteralTreeMapBuilder;

	/**
	 * Specifies whether the color of a node is to be gradated based on number
	 * of redundant literals of node in comparison to the node with the most
	 * redundant literals.
	 */
	private boolean isColorGradationActive;

	/** Settings determining how the treemap should be generated. */
	private TreeMapRequestOptions treemapRequestOptions;

	/** {@inheritDoc} */
	@Override
	protected FilteredTreeMapWrapper processQuery(HttpQuery query, String targetUniformPath,
			HistoryAccessOption historyAccessOption, boolean multiResource)
			throws StorageException, BadRequestException, InternalServiceException {

		// Parameters must be loaded first, since the builder below takes the area metric index,
		// the literals and the gradation flag from them.
		loadTreemapParameters(query);

		// A new builder is made for each request because it keeps per-request state such as the
		// maximum and the wrapper.
		redundantLiteralTreeMapBuilder = new RedundantLiteralTreeMapBuilder(
				openMetricDirectoryIndex(targetUniformPath, historyAccessOption),
				getMetricDirectorySchema(targetUniformPath),
				treemapRequestOptions.areaMetricIndex,
				redundantLiterals,
				isColorGradationActive);
		try {
			FilteredTreeMapWrapper result = redundantLiteralTreeMapBuilder.getWrapper(targetUniformPath);
			// The layout is computed on the finished tree, so node sizes come from the area metric
			// and the requested dimension.
			new MixedTreeMapAlgorithm().layout(result.getTreemap(), TreeMapServiceBase.getDimension(query));

			return result;

		} catch (TreeMapBuilderException e) {
			// Builder failures are reported as internal errors, not as bad requests.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
	}

	/** Load all parameters for tree map. */
	private void loadTreemapParameters(HttpQuery query)
			throws StorageException, BadRequestException, InternalServiceException {
		// The schema comes from the query target, so the area metric index matches the metrics of
		// that path.
		MetricDirectorySchema schema = getMetricDirectorySchema(query.getTarget(), getProjectStorageSystem());
		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema, false);

		// Service errors from the literal search are wrapped, since this method may only throw the
		// declared exception types.
		try {
			List<RedundantLiteralInfo> redundantLiterals = RedundantLiteralService.getRedundantLiterals(
				query,
				determineHistoryOption(query),
				getProjectStorageSystem(),
				getServiceInfo());

			// A null result keeps the previous list, which starts out empty, so the builder never
			// gets null.
			if (redundantLiterals != null) {
				this.redundantLiterals = redundantLiterals;
			}
		} catch (ServiceException e) {
			throw new InternalServiceException(e);
		}

		// The gradation flag is read with no default given here; its value when absent depends on
		// HttpQuery.
		this.isColorGradationActive = query.getBooleanParameter(COLOR_GRADATION);
	}
}
