/*
 * Returns the exception hierarchies for each language of the project as serialized objects.
 * process checks read rights, takes the language set from processQuery and calls processLanguage
 * for each language. processLanguage picks a Java or C# exporter, fetches name pairs through
 * processExceptionsNames and lets the exporter turn them into graphs. The reply is a list of lists
 * with one inner list per language, in the set's iteration order.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsGraph;
import com.melnevo.service.audit.exceptions_hierarchy.ExporterCSharpExceptionsGraph;
import com.melnevo.service.audit.exceptions_hierarchy.ExporterExceptionsGraph;
import com.melnevo.service.audit.exceptions_hierarchy.ExporterJavaExceptionsGraph;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Service to retrieve Object representation of Hierarchy of Exceptions in all kinds of {@link ELanguage}.
 */
@ASolmeRioService(id = "exceptions-hierarchy-object", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns hierarchies of custom exceptions as Object.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Hierarchies of exceptions as Object.", description = "Returns hierarchies of exceptions.")
public class ObjectExceptionsHierarchyService extends ExceptionsHierarchyServiceBase{

    @Override
    public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
        // Permission is checked before the query is processed or any data is read.
        getPermissions().checkReadCurrentProject();

        Set<ELanguage> projectLanguages = processQuery(query);

        // The inner lists carry no language label, so a client can match them to languages only by
        // position; an unsupported language still adds an empty list and keeps its slot.
        ArrayList<List<ExceptionsGraph>> hierarchies = new ArrayList<>();
        for (ELanguage language: projectLanguages){
            List<ExceptionsGraph> hierarchyForLanguage = processLanguage(language);
            hierarchies.add(hierarchyForLanguage);
        }
        return serializeObjectToHttp(hierarchies, query);
    }

    private List<ExceptionsGraph> processLanguage(ELanguage language) throws StorageException {

        ExporterExceptionsGraph service;
        switch (language){
            case JAVA:
                service = new ExporterJavaExceptionsGraph();
                break;
            case CS:
                service = new ExporterCSharpExceptionsGraph();
                break;
            // Any language other than JAVA and CS logs a warning and returns an empty list before
            // processExceptionsNames is called, so no edges are looked up for it.
            default:
                getLogger().warn("Exception hierarchy analysis is not implemented for language " + language.getReadableName());
                return new ArrayList<>();
        }

        ArrayList<Pair<String, String>> edges = processExceptionsNames(language);

        List<ExceptionsGraph> hierarchy = service.exportExceptionsHierarchy(edges);
        return hierarchy;
    }
}
