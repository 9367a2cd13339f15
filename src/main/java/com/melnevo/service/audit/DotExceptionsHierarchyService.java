/*
 * Serves a project-scoped GET request that returns, for each language in the project's analysis
 * profile, a graph of custom exceptions and their superclasses, either as DOT text or rendered to
 * SVG. process checks read permission and calls the base class's processQuery, which stores the
 * storage system and history option in fields and returns the languages. processLanguage then
 * picks a language-specific exporter and feeds it the subclass/superclass pairs from
 * processExceptionsNames. Unless DOT is requested, each DOT string is rendered through Graphviz
 * into a temporary SVG file and read back as text.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.exceptions_hierarchy.ExporterCSharpExceptionsDot;
import com.melnevo.service.audit.exceptions_hierarchy.ExporterExceptionsDot;
import com.melnevo.service.audit.exceptions_hierarchy.ExporterJavaExceptionsDot;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.solmerio.engine.core.driver.error.EnvironmentException;
import org.solmerio.engine.core.driver.instance.TempFileFactory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

@ASolmeRioService(id = "exceptions-hierarchy-dot", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns hierarchies of custom exceptions.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Hierarchies of exceptions.", description = "Returns hierarchies of exceptions.")
@ASolmeRioServiceParameterDoc(name = "isdot", methods = {EHttpMethod.GET}, description = "Whether a DOT format is expected.", required = true)
public class DotExceptionsHierarchyService extends ExceptionsHierarchyServiceBase {

    // Required boolean parameter: true returns the DOT strings unchanged, false converts each one
    // to SVG first.
    public static final String NAME_GRAPHVIZ_FORMAT = "isdot";

    @Override
    public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
        // The permission check runs before any project index is opened.
        getPermissions().checkReadCurrentProject();
        boolean isDotFormatRequired = query.getBooleanParameter(NAME_GRAPHVIZ_FORMAT);
        // processQuery also sets the storageSystem and historyOption fields that processLanguage
        // depends on, so it must run before the loop.
        Set<ELanguage> projectLanguages = processQuery(query);
        ArrayList<String> hierarchies = new ArrayList<>();
        // Each language adds exactly one entry, an empty string when no exporter exists, so the
        // list length equals the number of project languages.
        for (ELanguage language : projectLanguages) {
            String hierarchyForLanguage = processLanguage(language);
            hierarchies.add(hierarchyForLanguage);
        }
        ArrayList<String> svgHierarchies = new ArrayList<>();
        // DOT output returns here, so no Graphviz conversion or temporary file is involved.
        if (isDotFormatRequired) {
            return serializeObjectToHttp(hierarchies, query);
        }
        for (String dotHierarchy : hierarchies) {
            // A failed conversion is logged and yields an empty string, so the SVG list keeps one
            // entry per project language, like the DOT list.
            Optional<String> svgHierarchy = convertDotToSvg(dotHierarchy);
            svgHierarchies.add(svgHierarchy.orElse(""));
        }
        return serializeObjectToHttp(svgHierarchies, query);
    }

    // Only JAVA and CS have exporters; any other language logs a warning and returns "" without
    // opening the findings index.
    private String processLanguage(ELanguage language) throws StorageException {
        ExporterExceptionsDot service;
        switch (language) {
            case JAVA:
                service = new ExporterJavaExceptionsDot();
                break;
            case CS:
                service = new ExporterCSharpExceptionsDot();
                break;
            default:
                getLogger().warn("Exception hierarchy analysis is not implemented for language " + language.getReadableName());
                return "";
        }
        // Each pair holds a subclass name and its superclass name, in that order.
        ArrayList<Pair<String, String>> edges = processExceptionsNames(language);
        String hierarchy = service.exportExceptionsHierarchy(edges);
        return hierarchy;
    }

    /**
     * Converts a DOT string to an SVG string.
     */
    private Optional<String> convertDotToSvg(String hierarchyForLanguage) {
        try {
            // Graphviz writes its SVG output to a temporary file in the system temp directory,
            // which is then parsed and printed back to a string with XMLUtils.
            TempFileFactory tempFactory = new TempFileFactory(FileSystemUtils.getTmpDir());
            File svgFile = tempFactory.getTempFile("exceptions", "svg");
            new GraphvizGenerator().generateFile(hierarchyForLanguage, svgFile, EGraphvizOutputFormat.SVG);
            String svgString = XMLUtils.print(XMLUtils.parse(svgFile));
            // The file is deleted once its content is held in svgString.
            svgFile.delete();
            return Optional.of(svgString);
        } catch (GraphvizException | IOException | TransformerException | SAXException | EnvironmentException e) {
            getLogger().error("DOT exception while printing the exception hierarchy ", e);
        }
        return Optional.empty();
    }
}
