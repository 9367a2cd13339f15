/*
 * Wraps a repository log entry whose author is already resolved, serialized with Jackson under
 * "logEntry" as the detail part of a commit result.
 */
package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;

public class CommitResultInfo implements IResultInfo {
	@JsonProperty("logEntry")
	private final UserResolvedRepositoryLogEntry logEntry;

	public CommitResultInfo(UserResolvedRepositoryLogEntry logEntry) {
		this.logEntry = logEntry;
	}

	/** Returns the entry. */
	public UserResolvedRepositoryLogEntry getLogEntry() {
		return logEntry;
	}
}
