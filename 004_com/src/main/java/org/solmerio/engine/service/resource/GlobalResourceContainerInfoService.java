/*
 * Builds one directory listing for a uniform path by merging what every project visible to the
 * caller holds under that path, each read at the head of its default branch. process cleans the
 * requested path. While the merged listing is empty, it climbs to parent paths until something is
 * found or the root is reached. For each visible project, the alias is resolved and the project's
 * storage opened. Its container info, or issue metric container info for issue metric paths, is
 * then merged into one shared result. Merged children keep their project's hash, except that a
 * duplicate involving a container is marked as a container.
 */
package org.solmerio.engine.service.resource;

import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.ExternalProcessConstants;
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

/**
 * Returns the container info for all projects.
 */
@ASolmeRioService(id = "all-projects-directories",

scopes = { ESolmeRioServiceScope.GLOBAL },
		type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Return global directory info by searching in all project")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "global ContainerInfo", description = "Returns global container info by merging project ContainerInfo")
public class GlobalResourceContainerInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// Stripping the trailing slash makes a target such as src/main/ get looked up and climbed
		// as src/main.
		String pathOfParentDirectory = StringUtils
				.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		ContainerInfo resultContainerInfo = getMergedContainerInfoOfAllProjects(
				pathOfParentDirectory);

		// The search climbs one level at a time. For src/x/y with nothing under it, it tries
		// src/x, then src, then the empty root path, where the loop stops even if the result is
		// still empty.
		while (!pathOfParentDirectory.isEmpty()
				&& resultContainerInfo.isEmpty()) {
			pathOfParentDirectory = UniformPathUtils
					.getParentPath(pathOfParentDirectory);
			resultContainerInfo = getMergedContainerInfoOfAllProjects(
					pathOfParentDirectory);
		}
		return serializeObjectToHttp(resultContainerInfo, query);
	}

	/**
	 * Returns the history access option for the head of the project's default
	 * branch.
	 */
	private static HistoryAccessOption getHistoryAccessOptionForProjectAtHead(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// The default branch name is read from the commit descriptor index, which is opened with a
		// null history option.
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		return HistoryAccessOption.readHead(defaultBranchName);
	}

	// Each call starts from a new empty ContainerInfo for the path, so listings built at deeper
	// levels in process are not carried over.
	private ContainerInfo getMergedContainerInfoOfAllProjects(
			String uniformPath) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		IStorageSystemProvider rootStorage = getServiceInfo()
				.getRootStorageSystemProvider();
		ContainerInfo resultContainerInfo = new ContainerInfo(uniformPath);
		// Only projects in the caller's visible list are merged. Each alias is resolved to its
		// project name before that project's storage is opened.
		for (String projectOrAlias : getVisibleProjectsWithAliasResolution()) {
			String project = projectIndex.resolveAlias(projectOrAlias);
			mergeContainerInfoOfCurrentProjectIntoResult(uniformPath,
					rootStorage, resultContainerInfo, project);
		}
		return resultContainerInfo;
	}

	/**
	 * Tries to find the given directory (uniform path) in a project. If found
	 * merges the ContainerInfo of the project into the given resultContainerInfo.
	 */
	private static void mergeContainerInfoOfCurrentProjectIntoResult(
			String uniformPath, IStorageSystemProvider rootStorageProvider,
			ContainerInfo resultContainerInfo, String projectName)
			throws StorageException {
		ContainerInfo projectContainerInfo = getContainerInfoOfProject(
				rootStorageProvider, projectName, uniformPath, uniformPath);
		mergeContainerInfo(projectContainerInfo, resultContainerInfo);

		// At the root path, each project also contributes the external process container. That
		// index is selected by the process path name but queried at the empty path, and its
		// entries go into the same result.
		if (StringUtils.isEmpty(uniformPath)) {
			ContainerInfo nonCodeProjectContainerInfo = getContainerInfoOfProject(
					rootStorageProvider, projectName, "",
					ExternalProcessConstants.PROCESS_PATH_NAME);
			mergeContainerInfo(nonCodeProjectContainerInfo,
					resultContainerInfo);
		}
	}

	private static ContainerInfo getContainerInfoOfProject(
			IStorageSystemProvider rootStorageProvider, String projectName,
			String uniformPath, String uniformPathForContainerSelection)
			throws StorageException {
		// A new storage system with a new CommitResolver is opened on every call, so a root
		// request opens each project's storage twice.
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils
				.openProjectStorageSystem(rootStorageProvider, projectName,
						new CommitResolver(), false);

		HistoryAccessOption historyAccessOption = getHistoryAccessOptionForProjectAtHead(
				projectStorageSystem);

		// Issue metric paths are answered by the issue metric index opened with a null history
		// option, so the head option computed above plays no part for them.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			IssueMetricIndex issueMetricIndex = projectStorageSystem
					.openProjectIndex(IssueMetricIndex.class, null);
			return issueMetricIndex.getContainerInfoForPath(uniformPath);
		}

		// The container index is chosen by uniformPathForContainerSelection but queried with
		// uniformPath. The two differ only for the external process entry at the root.
		return ResourceServiceBase
				.openContainerIndex(uniformPathForContainerSelection,
						projectStorageSystem, historyAccessOption)
				.getValue(uniformPath);
	}

	/**
	 * Merges the ContainerInfo object of a project into a given result. The hashes
	 * of entries for different projects are replaced by a dummy value, as only the
	 * existence information is required.
	 */
	private static void mergeContainerInfo(ContainerInfo projectContainerInfo,
			ContainerInfo resultContainerInfo) {
		// A project without this container yields null and adds nothing to the result.
		if (projectContainerInfo == null) {
			return;
		}

		// The result's children set is fetched once and used as the membership test for every
		// entry of this project.
		Set<String> resultContainerInfoChildren = resultContainerInfo
				.getChildren();
		for (String projectChildEntry : projectContainerInfo.getChildren()) {
			mergeContainerInfoEntry(projectChildEntry, projectContainerInfo,
					resultContainerInfoChildren, resultContainerInfo);
		}
	}

	private static void mergeContainerInfoEntry(String projectChildEntry,
			ContainerInfo projectContainerInfo,
			Set<String> resultContainerInfoChildren,
			ContainerInfo resultContainerInfo) {
		// The project's own hash is kept unless the entry is already in the result and either side
		// is a container.
		String projectChildEntryHash = projectContainerInfo
				.getHash(projectChildEntry);
		//If there are duplicate entries and one is a container we put the container as value
		//This is ok for our current use case, but may lead to some unexpected behaviors later
		//in case we need the hashes but we have no use case to do that currently
		if (resultContainerInfoChildren.contains(projectChildEntry) && (resultContainerInfo
				.childIsAContainer(projectChildEntry) || projectChildEntryHash.startsWith("container:"))) {
			// A child such as util that is a file in one project and a container in another ends
			// up with the bare container: marker.
			projectChildEntryHash = "container:";
		}
		// A new entry gets the project's own hash. An entry already present as a file in two
		// projects is passed the later project's hash.
		resultContainerInfo.insertOrUpdateChildElementWithHash(projectChildEntry,
				projectChildEntryHash);
	}

}
