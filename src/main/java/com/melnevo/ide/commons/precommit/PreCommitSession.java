package com.melnevo.ide.commons.precommit;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.service.shared.data.PreCommitServerLimits;

/**
 * All required data to connect to a Melnevo instance and perform a pre-commit analysis.
 */
public final class PreCommitSession {

	/**
	 * Can be used to signal that a session has an unknown limit on the size of an upload item. Providing
	 * server limits with such values should be avoided.
	 */
	public static final long UNKNOWN_ITEM_SIZE_LIMIT = -1;

	/**
	 * Can be used to signal that a session has an unknown limit on the number of upload items. Providing server
	 * limits with such values should be avoided.
	 */
	public static final int UNKNOWN_ITEM_COUNT_LIMIT = -1;

	private final ImmutableMap<UploadTarget, ImmutableSet<UploadItem>> uploadItemsByTarget;

	private final ImmutableMap<UploadTarget, PreCommitServerLimits> serverLimitsByTarget;

	public PreCommitSession(ImmutableMap<UploadTarget, ImmutableSet<UploadItem>> uploadItemsByTarget) {
		// With no limits given, every target reports the UNKNOWN limit values until
		// withServerLimits supplies real ones.
		this(uploadItemsByTarget, ImmutableMap.of());
	}

	/** Constructor. */
	public PreCommitSession(ImmutableMap<UploadTarget, ImmutableSet<UploadItem>> uploadItemsByTarget,
							ImmutableMap<UploadTarget, PreCommitServerLimits> serverLimitsByTarget) {
		// The maps are stored as passed, with no null check, and as Guava immutable maps they
		// cannot change afterwards.
		this.uploadItemsByTarget = uploadItemsByTarget;
		this.serverLimitsByTarget = serverLimitsByTarget;
	}

	/**
	 * Returns a new {@link PreCommitSession} that is equivalent to this one but has the given server limits
	 * instead
	 */
	public PreCommitSession withServerLimits(ImmutableMap<UploadTarget, PreCommitServerLimits> serverLimitsByTarget) {
		// Upload items are kept and only the limits are replaced. Targets missing from the new map
		// fall back to the UNKNOWN limits.
		return new PreCommitSession(this.uploadItemsByTarget, serverLimitsByTarget);
	}

	/** Returns the set of unique upload targets in this session. */
	public Set<UploadTarget> getUploadTargets() {
		return uploadItemsByTarget.keySet();
	}

	/** Returns all upload items in this session. */
	public Set<UploadItem> getUploadItems() {
		// The items are merged into one set, so an item that is equal under several targets
		// appears only once.
		return uploadItemsByTarget.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
	}

	/** Returns the upload items in this session that belong to the given target. */
	public ImmutableSet<UploadItem> getUploadItems(UploadTarget target) {
		// An unknown target gives an empty set rather than null.
		return uploadItemsByTarget.getOrDefault(target, ImmutableSet.of());
	}

	/**
	 * Returns the limit on the items size in bytes imposed by the given server (or
	 * {@link #UNKNOWN_ITEM_SIZE_LIMIT}).
	 */
	public long getMaxItemSizeForTarget(UploadTarget target) {
		// A null result means no limits are known for this target, and callers must treat -1 as
		// "no known limit" rather than as a size.
		PreCommitServerLimits serverLimits = serverLimitsByTarget.get(target);
		if (serverLimits == null) {
			return UNKNOWN_ITEM_SIZE_LIMIT;
		}
		return serverLimits.getFileSizeLimitInBytes();
	}

	/**
	 * Returns the maximum number of items allowed by the given server (or {@link #UNKNOWN_ITEM_COUNT_LIMIT}).
	 */
	public int getMaxItemCountForTarget(UploadTarget target) {
		PreCommitServerLimits serverLimits = serverLimitsByTarget.get(target);
		if (serverLimits == null) {
			return UNKNOWN_ITEM_COUNT_LIMIT;
		}
		return serverLimits.getFileCountLimit();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		PreCommitSession that = (PreCommitSession) other;
		return Objects.equals(uploadItemsByTarget, that.uploadItemsByTarget) &&
				Objects.equals(serverLimitsByTarget, that.serverLimitsByTarget);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uploadItemsByTarget, serverLimitsByTarget);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
