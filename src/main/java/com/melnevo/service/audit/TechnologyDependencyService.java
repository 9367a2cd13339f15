/*
 * Serves the sorted list of third-party dependency names for a project, optionally cut to a
 * requested package depth. processQuery reads the depth, builds a ThirdPartyDependencyExtractor
 * over the project indexes opened with the given history option, collects the dependency set,
 * sorts it and serializes it into the response.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns a list of all 3rd-party-dependencies occurring in a project/in a branch and crops the package.
 */
@ASolmeRioService(id = "technology-dependencies", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = TechnologyDependencyService.PACKAGE_DEPTH, methods = {EHttpMethod.GET},
        description = "Maximum Package Depth For Returned Cropped Packages.",
        required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
        description = "Service to retrieve all 3rd-party-dependencies. " +
                "Crops the packages based on the user-specified maximum package depth.",
        returnValue = "List<String>")
public class TechnologyDependencyService extends TreeMapService {

    /**
     * The name of the parameter used to select the maximum package depth.
     */
    public static final String PACKAGE_DEPTH = "package-depth";

    @Override
    protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
                                  boolean structureMode)
            throws StorageException, BadRequestException {

        // A missing parameter gives -1, which the extractor treats as no cropping, and 0 yields an
        // empty result. Depth 2 turns "org.apache.commons.lang3" into "org.apache", because the
        // cut falls at the second dot.
        int packageDepth = query.getIntParameter(PACKAGE_DEPTH, -1);

        // A null search string makes the extractor's filter step keep every dependency.
        ThirdPartyDependencyExtractor dependencyExtractor =
                new ThirdPartyDependencyExtractor(getProjectStorageSystem(), historyAccessOption, null, packageDepth);

        // Cropping can map several full names to the same prefix, so the set holds each cropped
        // name once.
        Set<String> dependencies = dependencyExtractor.retrieveAllDependencies();

        // sort dependencies alphabetically
        List<String> sortedDependencies = new ArrayList<>(dependencies);
        // The HashSet has no defined order, so sorting gives stable output; natural String order
        // is case-sensitive, putting uppercase before lowercase.
        Collections.sort(sortedDependencies);

        return serializeObjectToHttp(sortedDependencies, query);
    }

}
