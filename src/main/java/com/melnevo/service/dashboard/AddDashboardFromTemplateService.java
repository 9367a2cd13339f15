/*
 * Creates and stores a new dashboard from a stored template, using the template, project, new name
 * and optional path and overwrite flag given in a GET query. process opens the dashboard and
 * template indexes and hands them to importTemplate. importTemplate checks the required
 * parameters, looks up the template, and builds a descriptor owned by the requesting user.
 * setJsonString then copies the template JSON into that descriptor, filling in the project and
 * path placeholders. The dashboard is stored in both the dashboard index and the project mapping
 * index, and the URL-encoded qualified name is returned.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.ServiceUtils;

/** Builds a new dashboard using a given dashboard template. */
@ASolmeRioService(id = "dashboard-template-import", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for the creation of a dashboard from a template..")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Qualified name of dashboard. When "
		+ "the dashboard already exists and the overwrite parameter is false, the string 'failure' is returned.",
		description = "Uses the given form data to create a new dashboard based on a template.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AddDashboardFromTemplateService.TEMPLATE_PARAMETER, description = "Name of the template to use as base for the new dashboard.", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AddDashboardFromTemplateService.PROJECT_PARAMETER, description = "Name of the project to use as datasource for the new dashboard.", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AddDashboardFromTemplateService.DASHBOARDNAME_PARAMETER, description = "The new dashboard's name.", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AddDashboardFromTemplateService.PATH_PARAMETER, description = "Path within the project to use as datasource for the new dashboard.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AddDashboardFromTemplateService.OVERWRITE_PARAMETER, description = "Overwrite dashboard if it already exists.", required = false) })
public class AddDashboardFromTemplateService extends DashboardServiceBase {

	/** The query parameter for the name of the new dashboard */
	public static final String DASHBOARDNAME_PARAMETER = "dashboardname";

	/** The query parameter for the selected project */
	public static final String PROJECT_PARAMETER = "project";

	/** The query parameter for the template name */
	public static final String TEMPLATE_PARAMETER = "template";

	/** The query parameter for the path within the project */
	public static final String PATH_PARAMETER = "path";

	/** The query parameter for overwriting existing dashboards */
	public static final String OVERWRITE_PARAMETER = "overwrite";

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both indexes are opened here once per request and passed down, so importTemplate needs
		// no storage lookups of its own for them.
		DashboardIndex dashboardIndex = openDashboardIndex();
		DashboardTemplateIndex templateIndex = openGlobalIndex(DashboardTemplateIndex.class, null);

		return importTemplate(query, dashboardIndex, templateIndex);
	}

	/** Uses the form data to create a new dashboard based on a template. */
	private HttpResult importTemplate(HttpQuery query, DashboardIndex dashboardIndex,
			DashboardTemplateIndex templateIndex) throws StorageException, ServiceException {
		// Only template, project and dashboard name are enforced; path and overwrite may be
		// absent, which setJsonString and the overwrite check handle.
		query.requireParameter(TEMPLATE_PARAMETER);
		query.requireParameter(PROJECT_PARAMETER);
		query.requireParameter(DASHBOARDNAME_PARAMETER);
		String templateName = query.getStringParameter(TEMPLATE_PARAMETER);
		String dashboardName = query.getStringParameter(DASHBOARDNAME_PARAMETER);

		// An unknown template name ends the request with a not-found error before any descriptor
		// is built or stored.
		DashboardTemplateDescriptor templateDescriptor = templateIndex.getValue(templateName);

		if (templateDescriptor == null) {
			throw new ServiceNotFoundException("No such dashboard template: " + templateName);
		}

		DashboardDescriptor descriptor = new DashboardDescriptor();
		descriptor.name = dashboardName;
		// Author and owner are both the requesting user, so a template import always creates a
		// dashboard under the caller's own name.
		descriptor.author = getUser().getUsername();
		descriptor.owner = getUser().getUsername();
		descriptor.comment = "Created from template '" + templateName + "'";
		// The descriptor's name and owner are set above, so the qualified name read next already
		// reflects them.
		setJsonString(templateDescriptor, descriptor, query);

		String qualifiedName = descriptor.getQualifiedName();

		// The existence check only runs when overwrite is not set; with overwrite set, a dashboard
		// of the same qualified name is stored again without this check.
		if (!query.getBooleanParameter(OVERWRITE_PARAMETER) && dashboardIndex.getDashboard(qualifiedName) != null) {
			return createFailureResult();
		}

		ProjectDashboardsMappingIndex projectDashboardsMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class, null);
		// No previous descriptor is passed, even when an existing dashboard is being overwritten.
		DashboardUtils.storeDashboardInIndexes(qualifiedName, descriptor, dashboardIndex,
				projectDashboardsMappingIndex, Optional.empty(), getLogger());

		// Returns the qualified name as URL-encoded plain text, ready for the client to build a
		// link.
		return new HttpResult(EMimeType.PLAIN, ServiceUtils.encodeURL(qualifiedName));
	}

	/**
	 * Helper function, which sets the JSON string for the dashboard to the one of
	 * the template and replaces the <PROJECT> and <PATH> entries with their form
	 * data values.
	 */
	private static void setJsonString(DashboardTemplateDescriptor templateDescriptor, DashboardDescriptor descriptor,
			HttpQuery query) {
		String project = query.getStringParameter(PROJECT_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);

		// String.replace swaps every literal occurrence, so each <PROJECT> in the template gets
		// the project name.
		descriptor.descriptorJSON = templateDescriptor.descriptorJSON.replace("<PROJECT>", project);
		// Example: template JSON {"p":"<PROJECT>","d":"<PATH>"} with project alpha and no path
		// becomes {"p":"alpha","d":""}; with path src/x it becomes {"p":"alpha","d":"src/x"}.
		if (path != null) {
			descriptor.descriptorJSON = descriptor.descriptorJSON.replace("<PATH>", path);
		} else {
			// Without a path, every <PATH> placeholder is removed rather than left in the stored
			// JSON.
			descriptor.descriptorJSON = descriptor.descriptorJSON.replaceAll("<PATH>", "");
		}
	}

}
