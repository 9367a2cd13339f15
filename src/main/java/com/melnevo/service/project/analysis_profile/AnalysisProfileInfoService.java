/*
 * Answers GET requests with analysis profiles and the projects that use them. With an empty target
 * it covers every profile the caller may see; with a target it covers only the profile of that
 * name. process stores the project index and the profile index in fields that the handlers read,
 * so it must run before them. getProjectsByProfile scans all project entries once, reads each
 * project's profile name from its MetaIndex, and groups the projects by that name.
 * getAnalysisProfileInfo turns one group into the result object, and projects the caller may not
 * view are left out but flagged on their group.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.configuration.service.AnalysisProfileWithProjects;
import com.melnevo.index.configuration.service.AnalysisProfileWithProjectsBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service that returns analysis profiles and the projects that are using
 * them.
 *
 */
@ASolmeRioService(id = "analysis-profile-infos", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows querying of analysis profiles together with their referenced projects.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns a list of java type List<AnalysisProfileUsageInfoWithProjects>, "
		+ "a list of java type List<AnalysisProfileWithProjects>, "
		+ "a single  AnalysisProfileNameWithProjectsAndPermissions or a single AnalysisProfileWithProjects.", description = "If the service is followed by a slash "
				+ "and the analysis profile name a single object is returned. "
				+ "Otherwise data for all analysis profiles is returned as a list. "
				+ "If the 'detail' is supplied the service returns objects of java type AnalysisProfileWithProjects instead of AnalysisProfileUsageInfoWithProjects.")
@ASolmeRioServiceParameterDoc(name = AnalysisProfileInfoService.DETAIL_PARAMETER_NAME, methods = EHttpMethod.GET, description = "If true the service returns  objects of java type DetailedAnalysisProfileInfo instead of SimpleAnalysisProfileInfo..")
public class AnalysisProfileInfoService extends SolmeRioServiceBase {

	/** Parameter for requesting detailed analysis profile information. */
	protected static final String DETAIL_PARAMETER_NAME = "detail";

	/** The project index for reading all projects. */
	private ProjectIndex projectIndex;

	/** The analysis profile index for looking up the analysis profiles. */
	private AnalysisProfileIndex analysisProfileIndex;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		String target = query.getTarget();
		boolean shouldIncludeDetails = shouldIncludeDetails(query);
		// Both fields are reassigned on every request before dispatch, so the handlers always read
		// indexes opened for the current call.
		projectIndex = IndexUtils.openProjectIndex(getServiceInfo().getRootStorageSystemProvider());
		analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// An empty target means the list of all profiles; otherwise the target is taken as one
		// profile name.
		if (StringUtils.isEmpty(target)) {
			return handleGetAllQuery(query, shouldIncludeDetails);
		}
		return handleGetQuery(target, query, shouldIncludeDetails);
	}

	/** Handle get request for a specific profile referenced by projects. */
	private HttpResult handleGetQuery(String analysisProfileName, HttpQuery query, boolean includeDetails)
			throws BadRequestException, StorageException, UnauthorizedException {
		// An unknown name is reported as a bad request, and this happens before the VIEW check on
		// the profile.
		AnalysisProfile profile = analysisProfileIndex.getValue(analysisProfileName);
		if (profile == null) {
			throw new BadRequestException("Profile '" + analysisProfileName + "' not found.");
		}

		getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.VIEW);
		// Only the single-profile view passes true, so a project that is being reanalyzed is
		// listed here but not in the list of all profiles. The map is still built for all
		// profiles, and only one entry is used.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(projectIndex,
				getPermissions(), true, getServiceInfo().getRootStorageSystemProvider());
		AnalysisProfileWithProjectsBase result = getAnalysisProfileInfo(profile, includeDetails, projectsByProfile);
		return serializeObjectToHttp(result, query);
	}

	/** Handle get all request. */
	private HttpResult handleGetAllQuery(HttpQuery query, boolean includeDetails) throws StorageException {
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(projectIndex,
				getPermissions(), false, getServiceInfo().getRootStorageSystemProvider());
		// Only profiles the permissions mark as visible are returned, each converted with the same
		// per-project map.
		List<AnalysisProfileWithProjectsBase> result = CollectionUtils
				.map(getPermissions()
						.getVisibleAnalysisProfiles(analysisProfileIndex),
				analysisProfile -> getAnalysisProfileInfo(analysisProfile, includeDetails, projectsByProfile));
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Returns the usage info for an analysis profile, or an
	 * {@link AnalysisProfileWithProjects} if details are requested.
	 */
	private static AnalysisProfileWithProjectsBase getAnalysisProfileInfo(AnalysisProfile analysisProfile,
			boolean includeDetails, Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile) {
		String profileName = analysisProfile.getName();
		AnalysisProfileUsageInfoWithProjects projectsUsingProfile;
		// A profile used by no counted project gets an empty project list and a false permission
		// flag.
		if (projectsByProfile.containsKey(profileName)) {
			projectsUsingProfile = projectsByProfile.get(profileName);
		} else {
			// there are no projects which are using this profile
			projectsUsingProfile = new AnalysisProfileUsageInfoWithProjects(profileName, new ArrayList<>(), false);
		}
		// With details, the result carries the full profile plus the same project list and flag as
		// the usage info.
		if (includeDetails) {
			return new AnalysisProfileWithProjects(analysisProfile, projectsUsingProfile.getReferencedProjects(),
					projectsUsingProfile.areProjectsMissingBecauseOfPermissions());
		}
		return projectsUsingProfile;
	}

	/** Returns true if the detail parameter is set in the query. */
	private static boolean shouldIncludeDetails(HttpQuery query) {
		return query.getBooleanParameter(DETAIL_PARAMETER_NAME);
	}

	/**
	 * Determines all referenced projects by analysis profile name (the key in the
	 * returned map). Additionally, a flag is returned identifying if there are
	 * projects using the profile, but you don't have sufficient permissions to
	 * access them.
	 */
	public static Map<String, AnalysisProfileUsageInfoWithProjects> getProjectsByProfile(ProjectIndex projectIndex,
			ServicePermissions permissions, boolean includeReanalyzing,
			IStorageSystemProvider rootStorageSystemProvide) throws StorageException {
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsUsingProfile = new HashMap<>();
		// The entries are split into two lists of the same length, and index i pairs a project ID
		// with its ProjectInfo.
		PairList<String, ProjectInfo> projectIndexEntries = projectIndex.getAllEntries();
		List<String> projectIds = projectIndexEntries.extractFirstList();
		List<ProjectInfo> projectInfos = projectIndexEntries.extractSecondList();
		for (int i = 0; i < projectIds.size(); i++) {
			ProjectInfo projectInfo = projectInfos.get(i);
			// Deleting projects are always skipped. Reanalyzing projects are skipped unless
			// includeReanalyzing is true, so with false a project that is reanalyzing but not
			// deleting is not counted.
			if (projectInfo.isDeleting() || (projectInfo.isReanalyzing() && !includeReanalyzing)) {
				continue;
			}

			// Every project that is not skipped has its storage opened, so the cost grows with the
			// total number of projects, not just the visible ones.
			SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					rootStorageSystemProvide.openStorageSystem(projectIds.get(i)));
			ProjectConfiguration projectConfiguration = projectStorageSystem
					.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);
			// The group is created before the permission check. A profile used only by hidden
			// projects therefore still gets an entry, with an empty list and the flag set to true.
			AnalysisProfileUsageInfoWithProjects analysisProfileUsageInfoWithProjects = projectsUsingProfile
					.computeIfAbsent(projectConfiguration.getAnalysisProfileName(),
							analysisProfileName -> new AnalysisProfileUsageInfoWithProjects(analysisProfileName,
									new ArrayList<>(), false));
			// Permission is checked with the ID from the ProjectInfo, while storage is opened with
			// the ID from the index key.
			if (!permissions.userHasProjectPermission(projectInfo.getId(), EProjectPermission.VIEW)) {
				analysisProfileUsageInfoWithProjects.setProjectsMissingBecauseOfPermissions(true);
			} else {
				// The group object is the one held in the map, so adding to its list updates the
				// map in place.
				analysisProfileUsageInfoWithProjects.getReferencedProjects().add(projectInfo);
			}
		}
		// The map holds only profiles referenced by at least one counted project; callers must
		// handle absent names, as getAnalysisProfileInfo does.
		return projectsUsingProfile;
	}

}
