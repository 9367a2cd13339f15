package com.melnevo.ide.commons.precommit;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Identifies a target Melnevo slot and the commit on which the dirty items are based on.
 */
public final class UploadTarget {

	/** The target slot. */
	private final TargetSlot targetSlot;

	/** The base commit for the dirty items. */
	private final CommitDescriptor baseCommit;

	/** Constructor. */
	public UploadTarget(TargetSlot targetSlot, CommitDescriptor baseCommit) {
		// Target and base commit are both required because they are the key of PreCommitSession's
		// maps.
		this.targetSlot = Objects.requireNonNull(targetSlot);
		this.baseCommit = Objects.requireNonNull(baseCommit);
	}

	/** Returns the target slot. */
	public TargetSlot getTargetSlot() {
		return targetSlot;
	}

	/** Returns the base commit for the dirty items. */
	public CommitDescriptor getBaseCommit() {
		return baseCommit;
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
		UploadTarget that = (UploadTarget) other;
		// The same slot on a different base commit is a distinct target, so its items end up
		// grouped separately in a session.
		return Objects.equals(targetSlot, that.targetSlot) && Objects.equals(baseCommit, that.baseCommit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(targetSlot, baseCommit);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
