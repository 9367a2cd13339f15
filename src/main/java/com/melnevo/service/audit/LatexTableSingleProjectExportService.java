/*
 * Builds LaTeX metric tables for the current project and returns them as one string. It reads the
 * output language and the requested table types from the query, creates one data accessor for the
 * project limited to the cleaned request target, then appends one table per requested type, in
 * list order.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Get Latex table service for the current project.
 */
@ASolmeRioService(id = "latex-table-single-export", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for exporting Latex tables containing metrics for the project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns the Latex table for"
		+ " the specified projects.")
@ASolmeRioServiceParameterDocs({
		// Only two parameters are documented because the project comes from the service's project
		// scope, not from a request parameter.
		@ASolmeRioServiceParameterDoc(name = LatexTableSingleProjectExportService.TABLE_TYPE_PARAMETER, methods = {
				EHttpMethod.GET }, description = "The table types containing specific metrics. For possible"
						+ " values see java enumeration EAuditExportTable. Table types are separated by comma"
						+ " in a list.", required = true),
		@ASolmeRioServiceParameterDoc(name = LatexTableSingleProjectExportService.LANGUAGE_PARAMETER, methods = {
				EHttpMethod.GET }, description = "The language in which a table is created.", required = true) })
public class LatexTableSingleProjectExportService extends LatexTableExportServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The language gives both the table wording and the label of the project column through
		// getMessage.
		EAuditExportLanguage language = getLanguage(query);
		// Tables are rendered in the order of this list; an empty list skips the loop and yields
		// an empty string.
		List<EAuditExportTable> metrics = getAuditExportTableTypes(query);

		// A single accessor is created before the loop and reused for every table type, unlike the
		// multi-project service, which rebuilds its accessors per type.
		StringBuilder stringBuilder = new StringBuilder();
		// The request target is cleaned into a uniform path, which limits the tables to that part
		// of the current project.
		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());
		// The current project gets the application project label and has no sub-projects.
		ProjectDataAccessor accessor = getProjectDataAccessor(getServiceInfo().getProjectName(),
				language.getMessage(EAuditMessageKey.APPLICATION_PROJECT), uniformPath);

		for (EAuditExportTable metric : metrics) {
			// Each table is followed by two newlines, the last one included.
			stringBuilder.append(getLatexTable(metric, language, accessor)).append("\n\n");
		}

		// The whole text, trailing newlines included, is serialized as one string.
		return serializeObjectToHttp(stringBuilder.toString(), query);
	}

}
