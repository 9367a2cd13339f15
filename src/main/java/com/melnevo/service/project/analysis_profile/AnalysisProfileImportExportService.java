/*
 * Serves one web UI endpoint for analysis profile files. GET downloads a named profile as a
 * versioned file, POST stores each uploaded profile file, and any other method is rejected.
 * process opens the global AnalysisProfileIndex once per request and hands it to the branch for
 * the method. Export checks VIEW permission on the profile name before reading. Import leaves both
 * the permission check and the storage of each uploaded part to AnalysisProfileUtils.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import java.util.List;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Services for importing and exporting analysis profiles. */
@ASolmeRioService(id = "analysis-profile-export", type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for importing/exporting analysis profiles.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The analysis profile as a download.", description = "Downloads the analysis profile with the name given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the analysis profile page.", description = "Adds the uploaded analysis profile.") })
public class AnalysisProfileImportExportService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// Dispatch is by HTTP method only; the target matters only to the GET branch.
		switch (query.getMethod()) {
		case GET:
			return exportAnalysisProfile(query, analysisProfileIndex);
		case POST:
			return importAnalysisProfile(query, analysisProfileIndex);
		default:
			// Methods other than GET and POST, e.g. PUT or DELETE, end here.
			throw new MethodNotSupportedException(query);
		}
	}

	/** Imports the uploaded analysis profiles. */
	public HttpResult importAnalysisProfile(HttpQuery query, AnalysisProfileIndex analysisProfileIndex)
			throws ServiceException, StorageException {
		// Every part sent under the form field "analysisProfile" is taken, so one request can
		// upload several profiles. With no such part the loop does nothing and the request still
		// redirects.
		List<LazyMultiPartContent> profileData = HttpRequestUtils.getMultipartDataForParameterName("analysisProfile",
				query);
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// Parts are created one by one. If a later part fails, profiles from earlier parts stay
		// created.
		for (LazyMultiPartContent data : profileData) {
			AnalysisProfileUtils.createAnalysisProfileWithPermissionCheck(data.asByteArray(), analysisProfileIndex,
					getServiceInfo().getSpecificationLoader(), getPermissions(), globalStorageSystem);
		}
		// Interactive callers are sent back to the analysis profiles section of the project page.
		return redirectIfInteractive(query, "/project.html#analysis-profiles");
	}

	private HttpResult exportAnalysisProfile(HttpQuery query, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException, ServiceException {
		// The file extension is optional in the URL: a target of "Java.tsanalysisprofile" and a
		// target of "Java" both look up the profile "Java".
		String analysisProfileName = StringUtils.stripSuffix(query.getTarget(), ".tsanalysisprofile");
		// The permission check comes before the lookup, so a caller without VIEW gets a permission
		// error even for a name that does not exist.
		getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.VIEW);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		// A missing profile answers with a not-found error instead of an empty download.
		if (analysisProfile == null) {
			throw new ServiceNotFoundException("Analysis profile '" + analysisProfileName + "' not found!");
		}

		// The profile is wrapped with the current profile format version. The download name is
		// built from the stripped name plus "tsanalysisprofile", which is the same suffix the GET
		// branch strips from the target.
		return MelnevoVersionContainer.toHttpResult(analysisProfile,
				EAnalysisProfileVersion.CURRENT_VERSION,
				HttpResult.getFileDownloadHeader(analysisProfileName, "tsanalysisprofile"), new String[0]);
	}
}
