package com.melnevo.service.testgap.method_history;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Builder for {@link UserResolvedMethodHistoryEntry}s
 */
public class UserResolvedMethodHistoryEntryBuilder {

	private final CommitDescriptor commit;

	private final String uniformPath;

	/**
	 * Region and repository log are not final yet have no setters, so in practice they keep the
	 * constructor values.
	 */
	private OffsetBasedRegion region;

	private final int startLine;

	private final String methodName;

	private RepositoryLogEntry repositoryLog;

	private final EMethodChangeType methodChangeType;

	/**
	 * Test partition and the origin fields are optional and stay null unless a setter is called
	 * before build.
	 */
	private String testPartition = null;

	/**
	 * If the {@link MethodInfo} is resolved from a git-blobs index, this is the "old" path. If resolved from a
	 * filesystem segment entry, this is the short path of the package entry where the file lives.
	 */
	private String originPath = null;

	/** The old name of this method */
	private String originMethodName = null;

	/**Constructor */
	public UserResolvedMethodHistoryEntryBuilder(CommitDescriptor commit, String uniformPath,
												 OffsetBasedRegion region,
												 int startLine, String methodName, RepositoryLogEntry repositoryLog,
												 EMethodChangeType methodChangeType) {
		this.commit = commit;
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.methodName = methodName;
		this.repositoryLog = repositoryLog;
		this.methodChangeType = methodChangeType;
		this.region = region;
	}

	/** Set {@link UserResolvedMethodHistoryEntry#originPath} */
	public UserResolvedMethodHistoryEntryBuilder setOriginPath(String originPath) {
		this.originPath = originPath;
		return this;
	}

	/** Set {@link UserResolvedMethodHistoryEntry#originMethodName} */
	public UserResolvedMethodHistoryEntryBuilder setOriginMethodName(String originMethodName) {
		this.originMethodName = originMethodName;
		return this;
	}

	/**
	 * Returns this so the optional setters can be chained before build.
	 */
	public UserResolvedMethodHistoryEntryBuilder setTestPartition(String testPartition) {
		this.testPartition = testPartition;
		return this;
	}

	/**
	 * The alias lookup is passed here, not to the constructor, so one builder can be resolved
	 * against whichever lookup the caller holds; each call creates a new entry and resolves the
	 * author again.
	 */
	public UserResolvedMethodHistoryEntry build(UserAliasLookup userAliasLookup) {
		return new UserResolvedMethodHistoryEntry(commit, uniformPath, region, startLine, methodName, repositoryLog,
				methodChangeType, originPath, originMethodName, testPartition, userAliasLookup);
	}
}
