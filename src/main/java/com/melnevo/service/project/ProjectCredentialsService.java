/*
 * Returns, for a POSTed comma-separated list of project names, which account identifiers the
 * connectors of each project use, keyed by account identifier. process checks administrative
 * access and the HTTP method, getQueryString cleans and URL-decodes the body, and fillResult looks
 * all names up in the global project index in one call. For each project that exists, is not being
 * deleted or reanalyzed, and is visible to the user, it loads the configuration and adds the
 * project under every distinct "Account" option value. Skipped projects only set a flag in the
 * result and never fail the request.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Returns a mapping from the names of the external credentials used to the names of the projects that use it. */
@ASolmeRioService(id = "get-project-credentials-usage", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the names of credentials that are assigned to a given Melnevo project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "ExternalCredentialsUsageInfo", description = "Returns the mapping from projects to used credentials.")
public class ProjectCredentialsService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException, UnauthorizedException {
		// The administrative check comes before the method check, so a caller without that access
		// is rejected whatever HTTP method it used.
		getPermissions().checkAccessAdministrativeServices();
		query.checkMethod(EHttpMethod.POST);

		ExternalCredentialsUsageInfo result = new ExternalCredentialsUsageInfo();
		fillResult(getQueryString(query), result);
		return serializeObjectToHttp(result, query);
	}

	private String getQueryString(HttpQuery query) {
		// Cleaning happens before decoding, so URL-encoded commas in project names are turned into
		// separators only after the body is cleaned.
		String queryString = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
		try {
			// If decoding fails, the error is logged and the cleaned but undecoded string is used
			// as the project list.
			queryString = URLDecoder.decode(queryString, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			getLogger().error("Could not decode POSTed content.", uee);
		}
		return queryString;
	}

	private void fillResult(String query, ExternalCredentialsUsageInfo result) throws StorageException {
		// An empty body gives an empty map with both flags false, without opening the index.
		if (query.isEmpty()) {
			return;
		}
		// String.split drops trailing empty strings, so "a,b," gives ["a", "b"], but "a,,b" keeps
		// an empty name in the middle.
		List<String> projects = Arrays.asList(query.split(","));
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// The loop reads projectEntries by the same index as projects, so it relies on getValues
		// returning one entry per requested name, in order, with null for unknown names.
		List<ProjectInfo> projectEntries = projectIndex.getValues(projects);
		for (int i = 0; i < projects.size(); i++) {
			String project = projects.get(i);
			ProjectInfo projectEntry = projectEntries.get(i);
			// Unknown projects also set hadProjectsInReanalysisState, so that flag covers both
			// missing and busy projects.
			if (projectEntry == null || projectEntry.isDeletingOrReanalyzing()) {
				result.hadProjectsInReanalysisState = true;
				continue;
			}
			if (!getPermissions().userHasProjectPermission(project, EProjectPermission.VIEW)) {
				result.projectsMissingBecauseOfPermissions = true;
				continue;
			}
			// The configuration is loaded under the alias-resolved name, while the permission
			// check above and the map entries use the name as sent.
			ProjectConfiguration projectConfig = ProjectCreationService
					.retrieveProjectConfig(projectIndex.resolveAlias(project), getServiceInfo().getRootStorageSystemProvider());

			for (String accountIdentifier : extractAccountIdentifiers(projectConfig)) {
				// Example: if project "a" has connectors with Account "x", "x" and "y", and
				// project "b" has "x", the map becomes {"x": ["a", "b"], "y": ["a"]}, because
				// duplicates within a project are removed first.
				result.credentialToProjects.computeIfAbsent(accountIdentifier, x -> new ArrayList<>()).add(project);
			}
		}
	}

	/** Returns the distinct account identifiers used by the connectors of the given project configuration. */
	private static List<String> extractAccountIdentifiers(ProjectConfiguration projectConfig) {
		// A set removes repeated accounts within one project, so the order of the returned list is
		// not defined.
		Set<String> accountIdentifiers = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			// Connectors without an "Account" option are ignored.
			String accountIdentifier = connector.getOptionValue("Account");
			if (accountIdentifier != null) {
				accountIdentifiers.add(accountIdentifier);
			}
		}
		return new ArrayList<>(accountIdentifiers);
	}

	/** Data model of the result of {@link ProjectCredentialsService}. */
	@ExportToJavaScript
	public static class ExternalCredentialsUsageInfo {

		/** Whether a project was skipped due to permission problems */
		@JsonProperty("projectsMissingBecauseOfPermissions")
		private boolean projectsMissingBecauseOfPermissions;

		/** Whether a project was skipped because it does not exist or is being deleted or reanalyzed */
		@JsonProperty("hadProjectsInReanalysisState")
		private boolean hadProjectsInReanalysisState;

		/** Map from credential names to lists of projects that use these credentials */
		@JsonProperty("credentialToProjects")
		private final Map<String, List<String>> credentialToProjects = new HashMap<>();
	}
}
