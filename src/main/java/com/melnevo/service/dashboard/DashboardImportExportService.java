/*
 * Exports a dashboard or dashboard template as a downloadable file and imports such files back.
 * process sends GET requests to exportFile and POST requests to importFiles; other methods are
 * rejected. On export, the request target's file extension decides whether the template index or
 * the dashboard index is read, and the descriptor is wrapped in a version container for download.
 * On import, each uploaded file is classified by its content: templates are saved to global
 * storage directly, while dashboards are parsed, have their author and possibly owner reset to the
 * importing user, and are stored in the dashboard and project mapping indexes. The response is a
 * redirect that depends on the last dashboard imported.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.EDashboardDescriptorVersion;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for obtaining an export of a dashboard or a template and for
 * performing an import of the same data.
 */
@ASolmeRioService(id = "dashboard-export", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for obtaining an export of a dashboard or a template and performing an import of the same data.")
@ASolmeRioServiceMethodDocs({
		//
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The descriptor of the dashboard or template as a download.", description = "Returns the descriptor of for the dashboard as a .tsdashboard file or the template as a .tstemplate file. The dashboard or template must be JSON encoded and submitted within an XML Melnevo Version Container."),
		//
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the dashboard/templates overview page.", description = "In case of dashboard or template adds the uploaded descriptor to the list of dashboards/templates. Note, that the descriptor must be JSON encoded and packaged within an XML Melnevo Version Container.") })
public class DashboardImportExportService extends DashboardServiceBase {

	// A target ending in the template extension is exported as a template; any other target is
	// handled as a dashboard.
	private static final String FILE_EXTENSION_DASHBOARD = ".tsdashboard";
	private static final String FILE_EXTENSION_TEMPLATE = ".tstemplate";
	// Multipart field name under which uploaded descriptor files are expected.
	private static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboardDescriptor";

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Exports are read-only GETs and imports are POSTs; every other method ends in
		// MethodNotSupportedException.
		switch (query.getMethod()) {
		case GET:
			return exportFile(query);
		case POST:
			return importFiles(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Helper function which decides whether the given content is a dashboard
	 * template or not.
	 */
	private static boolean isTemplateByContent(byte[] descriptorData) throws InternalServiceException {
		// Decodes the bytes with the platform default charset; the check only needs to find an
		// ASCII class name.
		String content = new String(descriptorData);

		// A file counts as a template if the fully qualified template descriptor class name
		// appears anywhere in its raw text.
		return content.contains(DashboardTemplateDescriptor.class.getName());
	}

	/** Helper function which extracts the descriptor data from the HTTP Query. */
	private static List<LazyMultiPartContent> getFilesDescriptorData(HttpQuery query) throws InternalServiceException {
		List<LazyMultiPartContent> descriptor = HttpRequestUtils.getMultipartDataForParameterName(
				PARAM_DASHBOARD_DESCRIPTOR, query);
		// A POST without any descriptor file fails here, before anything is stored.
		if (descriptor.isEmpty()) {
			throw new InternalServiceException("No descriptor data given");
		}

		return descriptor;
	}

	/**
	 * Converts the query's descriptor data into dashboards or dashboard templates
	 * and stores them in the respective indexes.
	 */
	private HttpResult importFiles(HttpQuery query) throws StorageException, ServiceException {
		List<LazyMultiPartContent> descriptorData = getFilesDescriptorData(query);
		// The default result points at the templates page, so an upload containing only templates
		// lands there.
		HttpResult redirect = redirectIfInteractive(query, "/dashboard.html#templates");

		for (LazyMultiPartContent content : descriptorData) {
			// Each part is read fully into memory because both the classification and the save
			// need the whole content.
			byte[] data = content.asByteArray();

			if (isTemplateByContent(data)) {
				DashboardUtils.saveDashboardTemplate(data, getGlobalStorageSystem());
			} else {
				// Each dashboard replaces the result, so the last one wins; for uploads [dashboard
				// A, template T, dashboard B] the response shows B.
				redirect = importDashboard(data, query);
			}
		}

		return redirect;
	}

	/**
	 * Converts the given byte array of a dashboard description into a
	 * {@link DashboardDescriptor}
	 */
	private HttpResult importDashboard(byte[] descriptorData, HttpQuery query)
			throws StorageException, InternalServiceException {
		// Opened anew for each imported dashboard, since importFiles may call this once per file.
		DashboardIndex dashboardIndex = openDashboardIndex();

		// The bytes must be a version container holding a dashboard descriptor at the current
		// version; the label is used in messages about the parsed data.
		DashboardDescriptor descriptor = MelnevoVersionContainer.fromXml(descriptorData, DashboardDescriptor.class,
				EDashboardDescriptorVersion.CURRENT_VERSION, "dashboard descriptor");
		UserIndex userIndex = getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null);

		// The importing user always becomes author, whatever the file said.
		descriptor.author = getUser().getUsername();

		// Ensure consistency of owner (who must be an existing user)
		if (!getPermissions().hasAdminDashboardAccess() || userIndex.getValue(descriptor.owner) == null) {
			// only admins are permitted to change the owner
			descriptor.owner = getUser().getUsername();
		}

		// Computed after the owner may have been reset, so the stored key matches the final owner.
		String qualifiedName = descriptor.getQualifiedName();

		ProjectDashboardsMappingIndex projectDashboardsMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class, null);
		DashboardUtils.storeDashboardInIndexes(qualifiedName, descriptor, dashboardIndex,
				projectDashboardsMappingIndex, Optional.empty(), getLogger());

		// Builds the link to the imported dashboard's show page with its name URL-encoded.
		String url = "/dashboard.html#show?id=" + ServiceUtils.encodeURL(qualifiedName);
		return redirectIfInteractive(query, url);
	}

	/** Returns the dashboard or template as a file if it exists. */
	private HttpResult exportFile(HttpQuery query) throws StorageException, ServiceException {
		String target = query.getTarget();
		// Export targets must carry a slash-separated qualified name.
		CCSMAssert.isTrue(target.contains("/"), "Expected qualified dashboard name");

		// Example: alice/main.tstemplate exports template alice/main, while alice/main.tsdashboard
		// exports dashboard alice/main.
		if (target.endsWith(FILE_EXTENSION_TEMPLATE)) {
			String dashboardName = StringUtils.stripSuffix(target, FILE_EXTENSION_TEMPLATE);
			return exportDashboardTemplate(dashboardName);
		} else {
			String dashboardName = StringUtils.stripSuffix(target, FILE_EXTENSION_DASHBOARD);
			return exportDashboard(dashboardName);
		}
	}

	/**
	 * Converts the {@link DashboardDescriptor} of the given name into a file
	 * download.
	 */
	private HttpResult exportDashboard(String dashboardName) throws StorageException, ServiceException {
		DashboardIndex dashboardIndex = openDashboardIndex();

		DashboardDescriptor descriptor = dashboardIndex.getDashboard(dashboardName);
		// A missing dashboard is reported as not found before any access check runs.
		if (descriptor == null) {
			throw new ServiceNotFoundException("No dashboard of name " + dashboardName + " found!");
		}
		// Admins pass straight through; other users need read access or get UnauthorizedException.
		checkDashboardAccess(descriptor, EDashboardAccessRight.READ);

		try {
			// replace JSON string inline with nice pretty printed version in order to
			// produce a human readable file
			descriptor.descriptorJSON = JsonUtils.prettyPrintJSON(descriptor.descriptorJSON);
		} catch (SolmeRioException e) {
			// A JSON formatting failure is reported as an internal error rather than a client
			// error.
			throw new InternalServiceException(e);
		}

		// The dashboard is wrapped in a version container at the current dashboard version and
		// sent with a file-download header.
		return MelnevoVersionContainer.toHttpResult(descriptor, EDashboardDescriptorVersion.CURRENT_VERSION,
				HttpResult.getFileDownloadHeader(), "descriptorJSON");
	}

	/**
	 * Converts the DashboardTemplateDescriptor of the given name into a file
	 * download.
	 */
	private HttpResult exportDashboardTemplate(String templateName) throws StorageException, ServiceNotFoundException {
		DashboardTemplateIndex dashboardTemplateIndex = openDashboardTemplateIndex();

		DashboardTemplateDescriptor descriptor = dashboardTemplateIndex.getValue(templateName);
		if (descriptor == null) {
			// An unknown template name ends the export with a not-found error.
			throw new ServiceNotFoundException("No dashboard template of name " + templateName + " found!");
		}

		// Templates are exported with their JSON as stored, without the pretty-printing applied to
		// dashboards.
		return MelnevoVersionContainer.toHttpResult(descriptor, EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				HttpResult.getFileDownloadHeader(), "descriptorJSON");
	}

}
