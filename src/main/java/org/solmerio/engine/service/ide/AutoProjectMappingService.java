/*
 * Answers which projects, and with which path prefixes, a set of client-side file paths can be
 * mapped to. process reads the comma-separated paths (the query parameter for GET, the decoded
 * request body otherwise), stores the optional branch in a field, and checks an explicitly named
 * project for visibility. It then pairs every path with every candidate project. For each pair,
 * searchMappingsForProject opens that project's path lookup index at the head of the chosen branch
 * and turns each matched candidate path into a ProjectMapping. The branch field must be set before
 * any index is opened, since getBranchName reads it.
 */
package org.solmerio.engine.service.ide;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Automatically figures out which project a file belongs to and possible
 * mappings.
 */
@ASolmeRioService(id = "project-mapping", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Automatically figures out which project a file belongs to and returns appropriate mappings.")
@ASolmeRioServiceMethodDocs({
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ProjectMapping>", description = "Returns the project mappings to which the path could be mapped. Behaves the same as POST. Kept for "
                + "backwards compatibility."),
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "List<ProjectMapping>", description = "Returns the project mappings to which the path could be mapped.") })
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(name = AutoProjectMappingService.FILE_PARAMETER, description = "Contains the (non-empty) path to the comma-separated files that should be mapped.", methods = { EHttpMethod.GET,
                EHttpMethod.POST }, required = true),
        @ASolmeRioServiceParameterDoc(name = AutoProjectMappingService.PROJECT_PARAMETER, description = "Optional project name, in case the project is already known and only a mapping is needed.", methods = {
                EHttpMethod.GET, EHttpMethod.POST }, required = false),
        @ASolmeRioServiceParameterDoc(name = AutoProjectMappingService.BRANCH_PARAMETER, description = "Optional branch name, will use the default branch if not specified.", methods = { EHttpMethod.GET,
                EHttpMethod.POST }, required = false) })
public class AutoProjectMappingService extends SolmeRioServiceBase {

	/** Project parameter key **/
	protected static final String PROJECT_PARAMETER = "project";

	/** File parameter key **/
	protected static final String FILE_PARAMETER = "file";

	/** Branch parameter key **/
	protected static final String BRANCH_PARAMETER = "branch";

	/**
	 * Branch name to search in. Defaults to the default branch if no branch is
	 * specified by the user.
	 */
	private String branchName;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read first so that a missing or empty path list fails the request before any project is
		// checked or any index is opened.
		String[] filesToSearch = getFilePathsFromQuery(query);

		// Stored in a field rather than passed along, because getBranchName reads it each time a
		// project's lookup index is opened. Null or empty means each project's own default branch.
		branchName = query.getStringParameter(BRANCH_PARAMETER);

		String projectParameter = query.getStringParameter(PROJECT_PARAMETER);
		// Only an explicitly named project is checked here. Without the parameter, the candidates
		// come from the visible-project list and need no separate check.
		if (projectParameter != null) {
			checkProjectVisible(projectParameter);
		}

		// Yields either the single named project exactly as given (alias or id), or all visible
		// projects with aliases resolved.
		List<String> projects = getProjectsFromQuery(query);

		List<ProjectMapping> projectMappings = new ArrayList<>();
		// Results are concatenated in file order, then project order. A file with no match in any
		// project contributes nothing, so the returned array may be empty.
		for (String file : filesToSearch) {
			for (String project : projects) {
				projectMappings.addAll(searchMappingsForProject(file, project));
			}
		}

		return serializeObjectToHttp(CollectionUtils.toArray(projectMappings, ProjectMapping.class), query);
	}

	/**
	 * Retrieves the files to search for from the given query.
	 */
	private String[] getFilePathsFromQuery(HttpQuery query) throws InternalServiceException {
		String filePaths;

		if (query.getMethod() == EHttpMethod.GET) {
			filePaths = query.getStringParameter(FILE_PARAMETER);
		} else {
			// For POST the paths are the whole request body, URL-decoded as UTF-8. If decoding
			// raises the encoding exception, the error is logged and the cleaned but undecoded
			// body is used.
			filePaths = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
			try {
				filePaths = URLDecoder.decode(filePaths, FileSystemUtils.UTF8_ENCODING);
			} catch (UnsupportedEncodingException uee) {
				getLogger().error("Could not decode POSTed content.", uee);
			}
		}

		// Covers a missing GET parameter and an empty body alike.
		if (StringUtils.isEmpty(filePaths)) {
			throw new InternalServiceException("Parameter '" + FILE_PARAMETER + "' may not be empty.");
		}
		// The argument is a regular expression matching a literal comma. By String.split rules,
		// "a,b," gives ["a", "b"] because trailing empty strings are dropped, while ",a" gives
		// ["", "a"]. No trimming is done around the commas.
		return filePaths.split("\\,");
	}

	/**
	 * Ensures that the given project (or alias) is visible to the current user.
	 */
	private void checkProjectVisible(String project) throws StorageException, UnauthorizedException {
		// The name is first resolved as an alias. An unknown name yields null and is rejected the
		// same way as a project the user cannot see, so the message does not tell the two apart.
		String projectId = openGlobalIndex(ProjectIndex.class, null).resolveAlias(project);
		if (projectId == null || !getVisibleProjectsWithoutAliasResolution().contains(projectId)) {
			throw new UnauthorizedException("Project '" + project + "' is not accessible.");
		}
	}

	/**
	 * Determines the project (names) to search in.
	 */
	private List<String> getProjectsFromQuery(HttpQuery query) throws StorageException {
		List<String> projects = new ArrayList<>();
		String projectParameter = query.getStringParameter(PROJECT_PARAMETER);
		if (projectParameter != null) {
			projects.add(projectParameter);
		} else {
			projects = getVisibleProjectsWithAliasResolution();
		}
		return projects;
	}

	/**
	 * Searches the project mappings for the given file and project.
	 */
	private List<ProjectMapping> searchMappingsForProject(String file, String project) throws StorageException {
		// A fresh index is opened for every file and project pair, so with several files each
		// project's index is opened once per file.
		PathLookupIndex lookupIndex = openPathLookupIndex(project);
		Optional<Pair<String, List<String>>> paths = lookupIndex.lookupPath(file);
		// No lookup result means the project has no candidate for this file, which gives an empty
		// list rather than an error.
		if (!paths.isPresent()) {
			return Collections.emptyList();
		}
		
		List<ProjectMapping> projectMappings = new ArrayList<>();
		// The first element is the path suffix shared by the file and the candidates; the second
		// lists the candidate paths in the project. Each candidate yields one mapping. The mapping
		// records the candidate itself, the project, and, as its from and to sides, the file and
		// the candidate each passed to stripSuffix with that suffix.
		String matchedCommonSuffix = paths.get().getFirst();
		for (String pathCandidate : paths.get().getSecond()) {
			String from = StringUtils.stripSuffix(file, matchedCommonSuffix);
			String to = StringUtils.stripSuffix(pathCandidate, matchedCommonSuffix);
			ProjectMapping mapping = new ProjectMapping(pathCandidate, project, from, to);
			projectMappings.add(mapping);
		}
		return projectMappings;
	}

	/**
	 * Returns the branch to search in. Defaults to the default branch of the
	 * project.
	 */
	private String getBranchName(SchemaAwareStorageSystem partition) throws StorageException {
		// A branch given in the request applies to every project searched.
		if (!StringUtils.isEmpty(branchName)) {
			return branchName;
		}
		// Otherwise the default branch is read from the project's commit descriptor index, so
		// different projects may be searched on different branches.
		return partition.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/** Opens the appropriate path lookup index instance. */
	private PathLookupIndex openPathLookupIndex(String project) throws StorageException {
		// Aliases are resolved here as well, because getProjectsFromQuery passes an explicitly
		// named project through as given.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectIndex.resolveAlias(project)));

		// This local variable shadows the field. It holds either the field's value or the
		// project's default branch.
		String branchName = getBranchName(projectPartition);
		// If neither the request nor the project supplies a branch name, the head is read without
		// a branch.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHeadUnbranched();
		if (!StringUtils.isEmpty(branchName)) {
			historyAccessOption = HistoryAccessOption.readHead(branchName);
		}

		return projectPartition.openProjectIndex(PathLookupIndex.class, historyAccessOption);
	}
}
