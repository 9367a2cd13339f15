/*
 * Serves a treemap of a project in which files that use third-party dependencies are highlighted,
 * optionally narrowed to dependencies matching one selected name. processQuery creates a
 * ThirdPartyDependencyExtractor for the request and stores it in a field, then delegates to the
 * base service. computeTreemapNode reads that field when it builds the TechnologyTreeMapBuilder,
 * so the field must be set before a node is computed. The extractor is created with depth -1, so
 * dependency names shown in the treemap are never cropped.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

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
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns a treemap with information about the 3rd-party-dependencies of all the files.
 */
@ASolmeRioService(id = "technology-treemap", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = TechnologyTreeMapService.SELECTED_DEPENDENCY, methods = {EHttpMethod.GET},
        description = "Selected Dependencies to be shown in the treemap. " +
                "If empty, all dependencies are shown.",
        required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
        description = "Service to retrieve a treemap with 3rd-party-dependencies. " +
                "Can show either all dependencies or only the occurrence of one selected one which is " +
                "determined by the link on which the user clicked.",
        returnValue = "TreeMapNode|String")
public class TechnologyTreeMapService extends TreeMapServiceBase<TreeMapNode> {

    /**
     * The name of the service parameter used to select a specific dependency.
     */
    public static final String SELECTED_DEPENDENCY = "dependency";

    // Holds the extractor from the most recent processQuery call; it is replaced on every request
    // and read by computeTreemapNode.
    private ThirdPartyDependencyExtractor dependencyExtractor;

    @Override
    protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
                                  boolean structureMode) throws StorageException, InternalServiceException, BadRequestException {

        // Defaults to the empty string rather than null. The extractor filters with startsWith,
        // and every name starts with "", so no selection keeps all dependencies. A value such as
        // "org.junit" keeps "org.junit.Assert" and drops "com.google.Gson".
        String selectedDependency = query.getStringParameter(SELECTED_DEPENDENCY, "");

        // Depth -1 tells the extractor to leave names uncropped; the extractor uses the same
        // history option as the treemap data.
        dependencyExtractor =
                new ThirdPartyDependencyExtractor(getProjectStorageSystem(), historyAccessOption, selectedDependency, -1);
        // Delegates only after the field is assigned, since the base processing leads to
        // computeTreemapNode, which depends on it.
        return super.processQuery(query, uniformPath, historyAccessOption, structureMode);
    }

    @Override
    protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
            throws StorageException, TreeMapBuilderException {

        // Combines the inherited treemap settings with a metric directory index and schema opened
        // for this path and history option, plus the request's extractor.
        TechnologyTreeMapBuilder technologyTreeMapBuilder =
                new TechnologyTreeMapBuilder(includePattern, excludePattern,
                        openMetricDirectoryIndex(uniformPath, historyAccessOption),
                        getMetricDirectorySchema(uniformPath), areaMetricIndex, colorMetricIndex,
                        colorMetricDefaultValue, baseColor, dependencyExtractor);

        return technologyTreeMapBuilder.buildTreeMap(uniformPath);
    }

}
