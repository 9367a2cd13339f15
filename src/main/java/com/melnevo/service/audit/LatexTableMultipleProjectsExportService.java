/*
 * Serves a global GET request that builds LaTeX metric tables covering three projects: the
 * combined project, the application project and the test project. process validates the three
 * project parameters and resolves the export language and the requested table types through the
 * base class, each of which throws BadRequestException on a missing or unknown value. For each
 * table type it creates three project accessors labelled with localized names and asks
 * getLatexTable for the table, using the combined project as the main accessor. All tables are
 * concatenated into one string that forms the response.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Get Latex table service for a given projects.
 */
@ASolmeRioService(id = "latex-table-multiple-export", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for exporting a exporting Latex tables containing metrics for a"
		+ " given project as well as the corresponding test and application subprojects.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns the Latex table for"
		+ " the specified projects.")
@ASolmeRioServiceParameterDocs({
		// The parameter docs refer to the same constants used to read the query, so the documented
		// names match the ones the code reads.
		@ASolmeRioServiceParameterDoc(name = LatexTableMultipleProjectsExportService.TABLE_TYPE_PARAMETER, methods = {
				EHttpMethod.GET }, description = "The table types containing specific metrics. For possible"
						+ " values see Java enumeration EAuditExportTable. Table types are separated by comma"
						+ " in a list.", required = true),
		@ASolmeRioServiceParameterDoc(name = LatexTableMultipleProjectsExportService.LANGUAGE_PARAMETER, methods = {
				EHttpMethod.GET }, description = "The language in which a table is created. For possible "
						+ "values see Java enumeration EAuditExportLanguage.", required = true),
		@ASolmeRioServiceParameterDoc(name = LatexTableMultipleProjectsExportService.APPLICATION_PROJECT_PARAMETER, methods = {
				EHttpMethod.GET }, description = "The project with corresponding application code.", required = true),
		@ASolmeRioServiceParameterDoc(name = LatexTableMultipleProjectsExportService.TEST_PROJECT_PARAMETER, methods = {
				EHttpMethod.GET }, description = "The project with corresponding test code.", required = true),
		@ASolmeRioServiceParameterDoc(name = LatexTableMultipleProjectsExportService.ALL_PROJECT_PARAMETER, methods = {
				EHttpMethod.GET }, description = "The project with test and application code combined.", required = true) })
public class LatexTableMultipleProjectsExportService extends LatexTableExportServiceBase {

	/** The name of the application project parameter. */
	protected static final String APPLICATION_PROJECT_PARAMETER = "application";

	/** The name of the test project parameter. */
	protected static final String TEST_PROJECT_PARAMETER = "test";

	/** The name of the project with the combined application and test code. */
	protected static final String ALL_PROJECT_PARAMETER = "all";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The three project parameters are checked before anything is read; getLanguage and
		// getAuditExportTableTypes check their own parameters.
		requireParameters(query);
		EAuditExportLanguage language = getLanguage(query);
		String applicationProject = query.getStringParameter(APPLICATION_PROJECT_PARAMETER);
		String testProject = query.getStringParameter(TEST_PROJECT_PARAMETER);
		String allProject = query.getStringParameter(ALL_PROJECT_PARAMETER);

		// Table types keep the order given in the query, and a type listed twice produces its
		// table twice.
		List<EAuditExportTable> metrics = getAuditExportTableTypes(query);
		StringBuilder stringBuilder = new StringBuilder();
		for (EAuditExportTable metricName : metrics) {
			stringBuilder.append(
					getLatexTableForMultipleProjects(metricName, language, allProject, applicationProject, testProject));
			// Every table, including the last one, is followed by this separator.
			stringBuilder.append("\n \n");
		}
		// The concatenated tables are serialized as a single string.
		return serializeObjectToHttp(stringBuilder.toString(), query);
	}

	/** Requires the application project, test project and all project parameter. */
	private static void requireParameters(HttpQuery query) throws BadRequestException {
		query.requireParameter(APPLICATION_PROJECT_PARAMETER);
		query.requireParameter(TEST_PROJECT_PARAMETER);
		query.requireParameter(ALL_PROJECT_PARAMETER);
	}

	/** Creates a latex table for multiple projects. */
	private String getLatexTableForMultipleProjects(EAuditExportTable metricName, EAuditExportLanguage language,
			String allProject, String applicationProject, String testProject)
			throws StorageException, InternalServiceException {
		// The three accessors are created anew for every table type, so requesting n types creates
		// 3n accessors. Each one's label comes from the export language's message bundle.
		ProjectDataAccessor applicationProjectAccessor = getProjectDataAccessor(applicationProject,
				language.getMessage(EAuditMessageKey.APPLICATION_PROJECT), "");
		ProjectDataAccessor testProjectAccessor = getProjectDataAccessor(testProject,
				language.getMessage(EAuditMessageKey.TEST_PROJECT), "");
		ProjectDataAccessor allProjectAccessor = getProjectDataAccessor(allProject,
				language.getMessage(EAuditMessageKey.ALL_PROJECT), "");

		// The combined project is the main accessor, and the application and test projects follow
		// as sub-project accessors in that order.
		return getLatexTable(metricName, language, allProjectAccessor, applicationProjectAccessor, testProjectAccessor);
	}

}
