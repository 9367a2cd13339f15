package org.solmerio.engine.service.api;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.ws.rs.core.Context;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for JAX-RS resources. Provides useful methods to retrieve common
 * objects like permissions and storage systems.
 */
public abstract class ApiBase {

	/** Name of the path parameter that contains the project ID for operations on project resources */
	public static final String PROJECT_PATH_PARAMETER = "project";

	/** The pattern used for parsing commit representations */
	protected static final Pattern SERVICE_COMMIT_PATTERN = Pattern.compile("(?:(.+):)?(HEAD|\\d+)(p\\d+)?");

	/** The service info. Injected via the bindings of the ApiApplication */
	@Context
	protected ISolmeRioServiceInfo info;

	/** Returns the service info. */
	protected ISolmeRioServiceInfo getServiceInfo() {
		// This value is injected per request and is only usable while a request is being
		// processed.
		return info;
	}

	/** Returns the service logger. */
	protected ILogger getLogger() {
		return getServiceInfo().getLogger();
	}

	/** Returns the global storage system. */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() {
		return getServiceInfo().getGlobalStorageSystem();
	}

	/**
	 * Returns the project storage system for the project to which this request
	 * refers (i.e., via "project" the project path parameter).
	 */
	protected SchemaAwareStorageSystem getProjectStorageSystem() {
		return getServiceInfo().getProjectStorageSystem();
	}

	/** Returns the project storage system for the given project id. */
	protected SchemaAwareStorageSystem getProjectStorageSystem(String projectId)
			throws StorageException {
		// Unlike the no-argument overload, this opens the storage system of any project ID given.
		// It does not use the project from the request path, and it does no permission check of
		// its own.
		return new SchemaAwareStorageSystem(getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectId));
	}

	/** Returns the permissions of this service invocation. */
	protected ServicePermissions getPermissions() {
		return getServiceInfo().getPermissions();
	}

	/**
	 * Returns the access-token user for which the current token is for, or
	 * <code>null</code> if no token has been provided.
	 */
	protected User getUser() {
		return getServiceInfo().getUser();
	}

	/**
	 * @see SchemaAwareStorageSystem#openProjectIndex(Class,
	 *      HistoryAccessOption)
	 */
	protected <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {

		return getProjectStorageSystem().openProjectIndex(indexClass, historyAccessOption);
	}

	/**
	 * @see SchemaAwareStorageSystem#openProjectIndex(Class, String,
	 *      HistoryAccessOption)
	 */
	protected <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass,
		String indexName, HistoryAccessOption historyAccessOption)
			throws StorageException {

		return getProjectStorageSystem().openProjectIndex(indexClass, indexName, historyAccessOption);
	}

	/** Returns true if a index with a specific name exists, otherwise false. */
	protected boolean projectIndexExists(String indexName) {
		return getProjectStorageSystem().hasIndex(indexName);
	}

	/**
	 * @see SchemaAwareStorageSystem#openGlobalIndex(Class, HistoryAccessOption)
	 */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {

		return getGlobalStorageSystem().openGlobalIndex(indexClass, historyAccessOption);
	}

	/**
	 * Opens the requested store in the current project (determined via the "project" URI parameter) using the specified
	 * owning index class
	 */
	protected IStore openStoreInProject(String name, Class<? extends IndexBase> indexClass) throws StorageException {
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		// The storage system is passed twice because it acts both as the owner and as the target
		// of the store.
		return storageSystem.openStoreChecked(name, indexClass, storageSystem, true, null);
	}

	/**
	 * Opens the requested store in the global storage system using the specified owning index class
	 */
	protected IStore openStoreGlobal(String name, Class<? extends IndexBase> indexClass) throws StorageException {
		SchemaAwareStorageSystem storageSystem = getGlobalStorageSystem();
		return storageSystem.openStoreChecked(name, indexClass, storageSystem, true, null);
	}

	/** Resolves the given {@link UnresolvedCommitDescriptor} to a {@link CommitDescriptor}. */
	public CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommitDescriptor) throws StorageException {
		// The index is supplied lazily, so the commit descriptor index is opened only if
		// resolution actually needs it.
		return UnresolvedCommitDescriptorUtils.resolve(unresolvedCommitDescriptor,
				() -> openProjectIndex(CommitDescriptorIndex.class, null));
	}

	/**
	 * Determines the {@link HistoryAccessOption} for the given {@link UnresolvedCommitDescriptor} in the requested
	 * project and gracefully handles the case that the requested {@link UnresolvedCommitDescriptor} is <code>null</code>
	 * by returning a {@link HistoryAccessOption} which points to the head of the default branch.
	 */
	protected HistoryAccessOption determineHistoryOption(UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {
		// A missing descriptor falls back to the head of the default branch instead of failing.
		if (unresolvedCommitDescriptor == null) {
			return readDefaultBranchHead();
		}
		return IndexUtils.createReadHistoryAccessOption(resolve(unresolvedCommitDescriptor));
	}

	/**
	 * Determines the {@link HistoryAccessOption} for the given {@link UnresolvedCommitDescriptor} in the project with
	 * the given {@code projectId} and gracefully handles the case that the requested {@link
	 * UnresolvedCommitDescriptor} is <code>null</code> by returning a {@link HistoryAccessOption} which points to the
	 * head of the default branch.
	 */
	protected HistoryAccessOption determineHistoryOption(UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			String projectId) throws StorageException {
		if (unresolvedCommitDescriptor == null) {
			// The default branch is read from the named project, not from the project of the
			// current request.
			String defaultBranchName = getDefaultBranchName(getProjectStorageSystem(projectId));

			// A null branch name means the project has no branches, so reads go to the unbranched
			// head.
			if (defaultBranchName != null) {
				return HistoryAccessOption.readHead(defaultBranchName);
			} else {
				return HistoryAccessOption.readHeadUnbranched();

			}
		}
		return IndexUtils.createReadHistoryAccessOption(
				UnresolvedCommitDescriptorUtils.resolve(unresolvedCommitDescriptor,
						() -> getProjectStorageSystem(projectId).openProjectIndex(CommitDescriptorIndex.class, null)));
	}

	/**
	 * Returns a {@link HistoryAccessOption} which points to the current head of the default branch of the current
	 * project.
	 */
	protected HistoryAccessOption readDefaultBranchHead() throws StorageException {
		String defaultBranchName = getDefaultBranchName();

		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		} else {
			return HistoryAccessOption.readHeadUnbranched();
		}
	}

	/**
	 * @return <code>null</code> if the current project has no branches
	 */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/**
	 * @return <code>null</code> if the current project has no branches
	 */
	public static String getDefaultBranchName(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Returns null when the project has no branches, and callers then fall back to unbranched
		// access.
		return projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/**
	 * Parses a {@link UnresolvedCommitDescriptor} string representation and resolves the result to a {@link
	 * CommitDescriptor}. If no specific timestamp is given, the HEAD of the latest version of the
	 * branch is assumed.
	 *
	 * @param commitString a representation in the form <code>branch:timestamp</code>
	 */
	public CommitDescriptor parseCommit(String commitString) throws StorageException {
		return resolve(UnresolvedCommitDescriptorUtils.parseCommit(commitString));
	}

	/**
	 * @see #parseCommit(String)
	 *
	 * Returns a {@link CommitDescriptor} of the parsed string and if the given string did not specify a specific option
	 * (i.e., <code>HEAD</code> or a revision) for the timestamp, the given fallback timestamp is used.
	 */
	protected CommitDescriptor parseCommitWithFallbackTimestamp(String commitString, long fallbackTimestamp)
			throws StorageException {
		CommitDescriptor commitDescriptor = resolve(UnresolvedCommitDescriptorUtils.parseCommit(commitString));

		// Long.MAX_VALUE marks a commit that has no concrete timestamp, such as HEAD. Only that
		// case is replaced by the fallback. For example, "main:HEAD" with fallback 1000 becomes
		// main at 1000.
		if (commitDescriptor.getTimestamp() == Long.MAX_VALUE) {
			return new CommitDescriptor(commitDescriptor.getBranchName(), fallbackTimestamp);
		}

		return commitDescriptor;
	}

	/**
	 * Parses a list of {@link UnresolvedCommitDescriptor}s string representation and resolves them.
	 * If no specific timestamp is given for a commit, the HEAD of the latest version of the
	 * branch is assumed.
	 *
	 * @param commitStrings a list of representations in the form <code>branch:timestamp</code>
	 */
	protected List<CommitDescriptor> parseCommits(List<String> commitStrings)
			throws StorageException {
		// The result keeps the order of the input strings. Parsing stops at the first entry that
		// cannot be resolved.
		List<CommitDescriptor> commitDescriptors = new ArrayList<>(commitStrings.size());
		for (String commitString : commitStrings) {
			commitDescriptors.add(parseCommit(commitString));
		}
		return commitDescriptors;
	}

	/**
	 * Opens the current project's {@link CommitDescriptorIndex} for read access.
	 */
	protected CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/**
	 * Resolves the parent of the given commit descriptor from the current project's commit descriptor index. This may
	 * be the unbranched commit descriptor if no parent branch exists.
	 */
	protected CommitDescriptor resolveParent(CommitDescriptor commit) throws StorageException {
		// If there is no parent branch, the result can be the unbranched descriptor.
		return UnresolvedCommitDescriptorUtils.resolveParent(commit, openCommitDescriptorIndex());
	}

	/**
	 * Returns all project keys for projects to which the current user has viewing
	 * permissions. This will not resolve aliases.
	 *
	 * Use this function to generate an overview of projects.
	 */
	protected List<String> getVisibleProjectsWithoutAliasResolution() throws StorageException {
		// The first flag controls alias resolution. It is false here, so project groups are not
		// collapsed to their group key.
		return getPermissions().getVisibleProjects(false, false, false);
	}

	/**
	 * Returns all project keys for projects to which the current user has viewing
	 * permissions. This will resolves aliases, i.e. project groups are only
	 * listed with their group key. Use this function to best display things like
	 * findings.
	 */
	protected List<String> getVisibleProjectsWithAliasResolution() throws StorageException {
		// Alias resolution is on, so project groups are listed only under their group key.
		return getPermissions().getVisibleProjects(true, false, false);
	}
}
