package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * This service is responsible for generating treemaps that show the
 * third-party dependencies of a project.
 */
@ASolmeRioService(id = "technology-treemap", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = TechnologyTreeMapService.SELECTED_DEPENDENCY, methods = {
		EHttpMethod.GET }, description = "Selected Dependencies to be shown in the treemap. If empty, all dependencies are shown.", required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap with 3rd-party-dependencies. Can show either all dependencies or "
		+ "only the occurrence of one selected one which is determined by the link on which the user clicked.", returnValue = "TreeMapNode|String")
public class TechnologyTreeMapService extends ResourceServiceBase {

	/** the technology to be shown */
	public static final String SELECTED_DEPENDENCY = "dependency";

	/** sets the depth of the packages to be shown within the dependencies */
	public static final String SELECTED_PACKAGE_DEPTH = "packageDepth";

	/**
	 * whether the rectangles of the selected dependency should be shown with a color
	 * gradation based on their magnitude according to the selected metric
	 */
	public static final String COLOR_GRADATION = "colorGradation";

	private ThirdPartyDependencyExtractor dependencyExtractor;

	private TechnologyTreeMapBuilder technologyTreemapBuilder;

	/**
	 * whether the rectangles of the selected dependency should be shown with a color gradation based on their magnitude
	 * according to the selected metric
	 */
	boolean isColorGradationActive;

	private TreeMapRequestOptions treemapRequestOptions;

	/**
	 * Prepares the dependency extractor and creates the treemap to be returned
	 */
	@Override
	protected FilteredTreeMapWrapper processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, InternalServiceException, BadRequestException {
		MetricDirectorySchema schema = getMetricDirectorySchema(query.getTarget(), getProjectStorageSystem());
		// Request options are parsed once here, and their include and exclude patterns, metric
		// indices, default color value and base color all feed the builder below.
		treemapRequestOptions = TreeMapRequestOptions.createTreemapRequestOptions(query, schema, false);

		// An absent dependency parameter yields the empty string, which the extractor receives as
		// is; the parameter doc says empty means all dependencies are shown.
		String selectedDependency = query.getStringParameter(SELECTED_DEPENDENCY, "");
		// Package depth defaults to -1 when the parameter is missing, and that value is passed on
		// unchanged to the extractor.
		int selectedPackageDepth = query.getIntParameter(SELECTED_PACKAGE_DEPTH, -1);
		isColorGradationActive = query.getBooleanParameter(COLOR_GRADATION);

		dependencyExtractor = new ThirdPartyDependencyExtractor(getProjectStorageSystem(), historyAccessOption,
				selectedDependency, selectedPackageDepth);
		// The builder gets the extractor built just above, so the extractor has to exist first;
		// both are rebuilt for every query and kept in fields.
		technologyTreemapBuilder = new TechnologyTreeMapBuilder(treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern, openMetricDirectoryIndex(uniformPath, historyAccessOption),
				getMetricDirectorySchema(uniformPath), treemapRequestOptions.areaMetricIndex,
				treemapRequestOptions.colorMetricIndex, treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, dependencyExtractor, isColorGradationActive);

		try {
			FilteredTreeMapWrapper result = technologyTreemapBuilder.getWrapper(uniformPath);
			// The layout step fills in the rectangle geometry of the built tree for the requested
			// dimension; without it the returned treemap carries no positions to draw.
			new MixedTreeMapAlgorithm().layout(result.getTreemap(), TreeMapServiceBase.getDimension(query));
			return result;
		} catch (TreeMapBuilderException e) {
			// Builder failures count as server-side errors, not bad requests, so the caller sees
			// an internal error with the cause attached.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
	}

}
