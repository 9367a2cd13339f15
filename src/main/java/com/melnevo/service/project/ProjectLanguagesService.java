/*
 * Answers a GET-style request with the languages of a project's embedded analysis profile,
 * serialized as a JSON array. The required project parameter may be an alias: it is resolved to
 * the project name first, and the resolved name is then used both for the VIEW permission check
 * and for loading the project configuration. When the configuration has no embedded profile, the
 * response is an empty array instead of an error.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Service for retrieving the languages that have been configured for a given project. */
@ASolmeRioService(id = "project-languages", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the languages that a given Melnevo project has been configured for.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Array of ELanguages present", description = "Returns a list of languages for given project name.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = ProjectLanguagesService.PROJECT_PARAMETER, required = true, description = "The name of the project")
public class ProjectLanguagesService extends SolmeRioServiceBase {

	protected static final String PROJECT_PARAMETER = "project";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, BadRequestException, UnauthorizedException {
		// This check fails before the project index is opened if the parameter is absent.
		query.requireParameter(PROJECT_PARAMETER);
		// The alias is resolved before the permission check, so permissions are checked against
		// the real project name and not against the alias.
		String project = IndexUtils.openProjectIndex(getServiceInfo().getRootStorageSystemProvider())
				.resolveAlias(query.getStringParameter(PROJECT_PARAMETER));
		getPermissions().checkProjectPermission(project, EProjectPermission.VIEW);
		IStorageSystemProvider rootStorageSystemProvider = getServiceInfo().getRootStorageSystemProvider();
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(project, rootStorageSystemProvider);
		AnalysisProfile profile = configuration.getEmbeddedProfile();

		// A configuration without an embedded profile is answered with an empty array rather than
		// an error.
		if (profile != null) {
			Set<ELanguage> languages = profile.getLanguages();
			// The array order follows the iteration order of the profile's language set.
			return serializeObjectToHttp(CollectionUtils.toArray(languages, ELanguage.class), query);
		}
		return serializeObjectToHttp(new ELanguage[0], query);
	}
}
