package org.solmerio.engine.service.api;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Context;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Common base class for SOLMERIO service APIs. Provides helper methods for most simple and common use cases.
 */
public abstract class ApiBase {

	/** The path parameter name used for any REST path parameter containing the project name. */
	public static final String PROJECT_PATH_PARAMETER = "project";

	/** Pattern for parsing a service request commit. */
	protected static final Pattern SERVICE_COMMIT_PATTERN = Pattern
			.compile("(?:(.+):)?(HEAD|\\d+)(p\\d+)?");

	/**
	 * Injected by the per-request ServiceInfoFactory binding that ApiApplication registers.
	 */
	@Context
	protected ISolmeRioServiceInfo info;

	/** Returns the service info for the current request. */
	protected ISolmeRioServiceInfo getServiceInfo() {
		return info;
	}

	/** Returns logger for this service (i.e. writes to service-generic log). */
	protected ILogger getLogger() {
		return getServiceInfo().getLogger();
	}

	/** Returns the global storage system of the engine root (global materials). */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() {
		return getServiceInfo().getGlobalStorageSystem();
	}

	/** Returns the storage system of the current project. */
	protected SchemaAwareStorageSystem getProjectStorageSystem() {
		return getServiceInfo().getProjectStorageSystem();
	}

	/** Returns the storage system of the project with the given ID. */
	protected SchemaAwareStorageSystem getProjectStorageSystem(String projectId)
			throws StorageException {
		// Opens the project's storage system by ID on every call instead of using the storage
		// system of the current request.
		return new SchemaAwareStorageSystem(getServiceInfo()
				.getRootStorageSystemProvider().openStorageSystem(projectId));
	}

	/** Returns permissions object for the current user. */
	protected ServicePermissions getPermissions() {
		return getServiceInfo().getPermissions();
	}

	/** Returns the currently logged in user (if any, i.e., null for anonymous). */
	protected User getUser() {
		return getServiceInfo().getUser();
	}

	/** Returns the desired project-specific index for the given history access option. */
	protected <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass,
				historyAccessOption);
	}

	/** Opens an index with dynamic name */
	protected <T extends IProjectIndexWithDynamicName> T openProjectIndex(
			Class<T> indexClass, String indexName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, indexName,
				historyAccessOption);
	}

	/** Returns true if indexName can be opened in the project storage system. */
	protected boolean projectIndexExists(String indexName) {
		return getProjectStorageSystem().hasIndex(indexName);
	}

	/** Same as {@link #openProjectIndex(Class, HistoryAccessOption)} but for a global index. */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(indexClass, historyAccessOption);
	}

	/**
	 * Opens the store with the given index name in the currently active project, checked against the
	 * expected index class.
	 */
	protected IStore openStoreInProject(String indexName,
			Class<? extends IndexBase> expectedIndexClass) throws StorageException {
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		// Both openStoreInProject and openStoreGlobal pass the same storage system as the store
		// owner and as the schema context, so the store is checked against the expected index
		// class.
		return storageSystem.openStoreChecked(indexName, expectedIndexClass,
				storageSystem, true, null);
	}

	/**
	 * Same as {@link #openStoreInProject(String, Class)} but for the global store.
	 */
	protected IStore openStoreGlobal(String indexName,
			Class<? extends IndexBase> expectedIndexClass) throws StorageException {
		SchemaAwareStorageSystem storageSystem = getGlobalStorageSystem();
		return storageSystem.openStoreChecked(indexName, expectedIndexClass,
				storageSystem, true, null);
	}

	/**
	 * Returns a history access option for the given commit (read-head option if no commit was
	 * given).
	 */
	protected HistoryAccessOption determineHistoryOption(String commit)
			throws BadRequestException, StorageException {
		// A null or empty commit reads the head of the default branch.
		if (commit == null || commit.isEmpty()) {
			return readDefaultBranchHead();
		}

		return IndexUtils.createReadHistoryAccessOption(parseCommit(commit));
	}

	/** Returns the history access option for working on the head of the default branch. */
	protected HistoryAccessOption readDefaultBranchHead() throws StorageException {
		String defaultBranchName = getDefaultBranchName();
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		} else {
			// no default branch known, so read the unbranched head
			return HistoryAccessOption.readHeadUnbranched();
		}
	}

	/** Returns the default branch name of the current project. */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/** Returns the default branch name of the provided {@link SchemaAwareStorageSystem}. */
	public static String getDefaultBranchName(
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
	}

	/** Returns a commit descriptor for the given commit string. */
	public CommitDescriptor parseCommit(String commitString)
			throws BadRequestException, StorageException {
		return parseCommit(commitString,
				() -> openProjectIndex(CommitDescriptorIndex.class, null));
	}

	/**
	 * Returns a commit descriptor for the given commit string.
	 * <p>
	 * This is meant as a version of {@link #parseCommit(String)} for endpoints that do not have commits
	 * as mandatory parameters, so that default values can be set explicitly.
	 * </p>
	 */
	protected CommitDescriptor parseCommit(String commitString, String fallbackBranch,
			long fallbackTimestamp) throws BadRequestException, StorageException {
		return parseCommit(commitString,
				() -> openProjectIndex(CommitDescriptorIndex.class, null), fallbackBranch,
				fallbackTimestamp);
	}

	/** Returns all commit descriptors for the given commit strings. */
	protected List<CommitDescriptor> parseCommits(List<String> commitStrings)
			throws BadRequestException, StorageException {
		List<CommitDescriptor> result = new ArrayList<>(commitStrings.size());
		for (String commitString : commitStrings) {
			result.add(parseCommit(commitString));
		}
		return result;
	}

	/** Returns a commit descriptor for the given commit string. */
	public static CommitDescriptor parseCommit(String commitString,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws BadRequestException, StorageException {
		// Long.MAX_VALUE as the fallback timestamp makes a bare "HEAD" or a null commit mean the
		// newest state of the branch.
		return parseCommit(commitString, commitDescriptorIndexFactory, null, Long.MAX_VALUE);
	}

	/** Returns a commit descriptor for the given commit string. */
	public static CommitDescriptor parseCommit(String commitString,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory,
			String fallbackBranch, long fallbackTimestamp)
			throws BadRequestException, StorageException {
		// A null commit string resolves to the fallback branch (or the default branch) at the
		// fallback timestamp.
		if (commitString == null) {
			return new CommitDescriptor(getBranchName(fallbackBranch, commitDescriptorIndexFactory),
					fallbackTimestamp);
		}
		// Accepted forms are "[branch:](HEAD|digits)[pN]", e.g. "main:12345p2" means branch main,
		// timestamp 12345, second parent step. The branch group is greedy, so in "a:b:5" the
		// branch is "a:b".
		Matcher serviceTimestampMatcher = SERVICE_COMMIT_PATTERN.matcher(commitString);
		if (!serviceTimestampMatcher.matches()) {
			throw new BadRequestException("Invalid timestamp format: " + commitString + " (expecting "
					+ SERVICE_COMMIT_PATTERN.pattern() + ")");
		}

		// set branch name unless default branch was requested
		String branchName = serviceTimestampMatcher.group(1);
		if (branchName == null) {
			branchName = getBranchName(fallbackBranch, commitDescriptorIndexFactory);
		}

		// set timestamp unless HEAD was requested
		long timestamp;
		if ("HEAD".equals(serviceTimestampMatcher.group(2))) {
			timestamp = fallbackTimestamp;
		} else {
			try {
				// Digits can still overflow a long, which gives a NumberFormatException; zero is
				// rejected because timestamps must be positive.
				timestamp = Long.parseLong(serviceTimestampMatcher.group(2));
				if (timestamp <= 0) {
					throw new BadRequestException(
							"Timestamp must be positive: " + commitString);
				}
			} catch (NumberFormatException e) {
				throw new BadRequestException("Invalid timestamp: " + commitString);
			}
		}

		CommitDescriptor commit = new CommitDescriptor(branchName, timestamp);
		// The commit index is opened only when a parent suffix is present.
		if (serviceTimestampMatcher.group(3) != null) {
			// retrieve timestamp history since we might need a parent commit
			CommitDescriptorIndex commitDescriptorIndex = commitDescriptorIndexFactory.create();

			// apply requested parent
			int count = Integer.parseInt(serviceTimestampMatcher.group(3).substring(1));
			// At most 1000 parent steps are taken, which bounds the work for large counts such as
			// "p999999".
			for (int i = 0; i < Math.min(count, 1000); i++) {
				commit = resolveParent(commit, commitDescriptorIndex);
			}
		}
		return commit;
	}

	/** Returns the branch name. */
	private static String getBranchName(String fallbackBranch,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws StorageException {
		String branchName;
		// An explicit fallback branch takes precedence over the default branch from the index,
		// which may itself be null.
		if (fallbackBranch != null) {
			branchName = fallbackBranch;
		} else {
			CommitDescriptorIndex commitDescriptorIndex = commitDescriptorIndexFactory.create();
			branchName = commitDescriptorIndex.getDefaultBranchName();
		}
		return branchName;
	}

	/**
	 * Resolves timestamp parent.
	 */
	protected static CommitDescriptor resolveParent(CommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(commit);

		// Only the first parent is followed; for a merge this is parent 0 of the list.
		if (parentedCommit != null && !parentedCommit.getParentCommits().isEmpty()) {
			return parentedCommit.getParentCommits().get(0);
		}

		// fall back to timestamp 1 on the same branch if parents cannot be resolved
		return new CommitDescriptor(commit.getBranchName(), 1);
	}

	/**
	 * Same as {@link #openProjectIndex(Class, HistoryAccessOption)} but for the
	 * {@link CommitDescriptorIndex}.
	 */
	protected CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Returns the parent of the given commit. */
	protected CommitDescriptor resolveParent(CommitDescriptor commit)
			throws StorageException {
		return resolveParent(commit, openCommitDescriptorIndex());
	}

	/** Returns the names of the projects visible for the current user. */
	protected List<String> getVisibleProjectsWithoutAliasResolution()
			throws StorageException {
		// The flags are passed as (false, false, false) here and as (true, false, false) below;
		// the first flag turns on alias resolution.
		return getPermissions().getVisibleProjects(false, false, false);
	}

	/** Returns the resolved names of the projects visible for the current user. */
	protected List<String> getVisibleProjectsWithAliasResolution()
			throws StorageException {
		return getPermissions().getVisibleProjects(true, false, false);
	}
}
