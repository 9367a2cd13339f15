package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Wrapper class around {@link FindingBlacklistInfo}, which unwraps the blacklist info of the finding and resolves the
 * involved users.
 */
public class UserResolvedFindingBlacklistInfo {

	/** Info about the blacklisting this helper class wraps */
	@JsonUnwrapped
	private FindingBlacklistInfo info;

	/** The resolved user who blacklisted the finding */
	@JsonProperty("resolvedUser")
	private @Nullable User resolvedUser;

	/** The resolved user who resolved the approval state */
	@JsonProperty("resolvedApprover")
	private @Nullable User resolvedApprover;

	/** The type of update (add or remove) */
	@JsonProperty("updateType")
	private EFindingBlacklistUpdateType updateType = EFindingBlacklistUpdateType.ADD;

	/** Constructor */
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info, EFindingBlacklistUpdateType updateType,
			UserAliasLookup userAliasLookup) {
		this.info = info;
		// An unknown user leaves resolvedUser null instead of failing.
		this.resolvedUser = userAliasLookup.resolveUser(info.getUser()).orElse(null);
		this.resolvedApprover = getResolvedApprover(info, userAliasLookup);
		this.updateType = updateType;
	}

	private static @org.checkerframework.checker.nullness.qual.Nullable User getResolvedApprover(
			FindingBlacklistInfo info, UserAliasLookup userAliasLookup) {
		// Pending entries have no resolver, so the approver stays null until the entry is approved
		// or rejected.
		if (info.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.IResolvedState resolvedState) {
			return userAliasLookup.resolveUser(resolvedState.by())
					.orElse(null);
		}
		return null;
	}

	/** Empty constructor */
	@VisibleForTesting
	public UserResolvedFindingBlacklistInfo() {
	}

	/** Constructor */
	@VisibleForTesting
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info) {
		// Leaves both resolved users null and keeps the default update type ADD.
		this.info = info;
	}

	/** Returns the resolved user who blacklisted the finding */
	public User getResolvedUser() {
		return resolvedUser;
	}

	public FindingBlacklistInfo getInfo() {
		return info;
	}

}
