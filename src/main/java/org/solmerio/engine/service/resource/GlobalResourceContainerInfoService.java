package org.solmerio.engine.service.resource;

import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service providing a {@link ContainerInfo} for a given uniform directory path across all projects
 */
@ASolmeRioService(id = "all-projects-directories", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Return global directory info by searching in all project")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "global ContainerInfo", description = "Returns global container info by merging project ContainerInfo")
public class GlobalResourceContainerInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// A trailing slash is stripped so that "src/" and "src" query the same container and the
		// parent walk below works on a slash-free path.
		String pathOfParentDirectory = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()),
				"/");
		ContainerInfo resultContainerInfo = getMergedContainerInfoOfAllProjects(pathOfParentDirectory);

		// Walks up one directory at a time until some visible project has children at that path;
		// on an empty path the loop stops even if nothing was found, so the root info is returned,
		// possibly empty.
		while (!pathOfParentDirectory.isEmpty() && resultContainerInfo.isEmpty()) {
			pathOfParentDirectory = UniformPathUtils.getParentPath(pathOfParentDirectory);
			resultContainerInfo = getMergedContainerInfoOfAllProjects(pathOfParentDirectory);
		}

		return serializeObjectToHttp(resultContainerInfo, query);
	}

	private static HistoryAccessOption getHistoryAccessOptionForProjectAtHead(
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Reads the default branch fresh per project, since projects may differ in which branch
		// counts as head.
		String defaultBranchName = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
		return HistoryAccessOption.readHead(defaultBranchName);
	}

	/**
	 * Gets the (merged) container information for the given path for all projects to which the current user has access
	 */
	private ContainerInfo getMergedContainerInfoOfAllProjects(String uniformPath) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		IStorageSystemProvider rootStorage = getServiceInfo().getRootStorageSystemProvider();
		ContainerInfo resultContainerInfo = new ContainerInfo(uniformPath);

		// Projects are listed as visible to the user and may be aliases; each is resolved to its
		// real name first, so one project reached through an alias and its own name is merged
		// twice, which is harmless because merging is idempotent per child path.
		for (String projectOrAlias : getVisibleProjectsWithAliasResolution()) {
			String project = projectIndex.resolveAlias(projectOrAlias);
			mergeContainerInfoOfCurrentProjectIntoResult(uniformPath, rootStorage, resultContainerInfo, project);
		}
		return resultContainerInfo;
	}

	/** Merges the given container information into the result container information for the given project */
	private static void mergeContainerInfoOfCurrentProjectIntoResult(String uniformPath,
			IStorageSystemProvider rootStorageProvider, ContainerInfo resultContainerInfo, String projectName)
			throws StorageException {
		ContainerInfo projectContainerInfo = getContainerInfoOfProject(rootStorageProvider, projectName, uniformPath,
				uniformPath);
		mergeContainerInfo(projectContainerInfo, resultContainerInfo);

		// Only at the root are the type-prefixed trees (non-code, issues, test) added, because
		// they live outside the normal container index and would not appear as children of the
		// empty path otherwise.
		if (StringUtils.isEmpty(uniformPath)) {
			addContainerAtRoot(rootStorageProvider, resultContainerInfo, projectName, UniformPath.EType.NON_CODE);
			addContainerAtRoot(rootStorageProvider, resultContainerInfo, projectName, UniformPath.EType.ISSUES);
			addContainerAtRoot(rootStorageProvider, resultContainerInfo, projectName, UniformPath.EType.TEST_EXECUTION);
		}
	}

	/**
	 * Checks if the given project has a container at the root path with the prefix of the given type
	 *
	 * If so, a child container with that prefix is added to the resulting container info
	 */
	private static void addContainerAtRoot(IStorageSystemProvider rootStorageProvider,
			ContainerInfo resultContainerInfo,
			String projectName, UniformPath.EType type) throws StorageException {
		String prefix = type.getPrefix();

		// The prefix is passed both as lookup path and as selection path, so issue prefixes are
		// read from the issue metric index and the rest from the matching container index.
		ContainerInfo containerInfo = getContainerInfoOfProject(rootStorageProvider, projectName, prefix, prefix);
		if (containerInfo != null) {
			// The prefix is used as both name and hash, marking the child as present without
			// carrying a real content hash.
			resultContainerInfo.insertOrUpdateChildContainer(prefix, prefix);
		}
	}

	/** Gets the {@link ContainerInfo} for the given project */
	private static ContainerInfo getContainerInfoOfProject(IStorageSystemProvider rootStorageProvider, String projectName, String uniformPath,
			String uniformPathForContainerSelection) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(rootStorageProvider, projectName, new CommitResolver(), false);
		HistoryAccessOption historyAccessOption = getHistoryAccessOptionForProjectAtHead(projectStorageSystem);
		// Issue metric paths are served by the issue metric index rather than a container index;
		// the branch-aware history option is then not used.
		if (IssueMetricIndex.isIssueMetricPath(uniformPathForContainerSelection)) {
			return projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null).getContainerInfoForPath(uniformPath);
		}
		return ResourceServiceBase.openContainerIndex(uniformPathForContainerSelection, projectStorageSystem, historyAccessOption)
				.getValue(uniformPath);
	}

	/** Inserts the given {@link ContainerInfo} into the resulting {@link ContainerInfo} */
	private static void mergeContainerInfo(ContainerInfo projectContainerInfo, ContainerInfo resultContainerInfo) {
		// A project lacking this path contributes nothing; null is the normal result for an
		// unknown path, not an error.
		if (projectContainerInfo == null) {
			return;
		}

		// The live children set of the result is handed on so each entry can test whether an
		// earlier project already added the same path.
		Set<String> resultContainerInfoChildren = resultContainerInfo.getChildren();
		for (String projectChildEntry : projectContainerInfo.getChildren()) {
			mergeContainerInfoEntry(projectChildEntry, projectContainerInfo, resultContainerInfoChildren, resultContainerInfo);
		}
	}

	/**
	 * Merges the entry for the given child path from the project container info into the result container info
	 *
	 * If the path is already present in the result and either side has it as a container, the merged entry
	 * is a container, i.e. a file and a directory with the same path lead to only one directory entry.
	 */
	private static void mergeContainerInfoEntry(String projectChildEntry, ContainerInfo projectContainerInfo,
												Set<String> resultContainerInfoChildren,
			ContainerInfo resultContainerInfo) {
		String projectChildEntryHash = projectContainerInfo.getHash(projectChildEntry);
		if (resultContainerInfoChildren.contains(projectChildEntry)) {
			// A path that is a file in one project and a directory in another collapses to a
			// single container entry, so directory navigation stays possible; a file seen twice
			// keeps the later project's hash.
			if (resultContainerInfo.childIsAContainer(projectChildEntry) || projectChildEntryHash.startsWith("container:")) {
				projectChildEntryHash = "container:";
			}
		}

		resultContainerInfo.insertOrUpdateChildElementWithHash(projectChildEntry, projectChildEntryHash);
	}
}
