package com.melnevo.ide.commons.precommit;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.findings.Finding;

import java.util.Objects;

/**
 * Marks a finding as added or removed in the context of a pre-commit check.
 */
public final class FindingUpdate {

	/**
	 * The different ways in which a finding may be updated.
	 */
	public enum EType {
		/** Added new finding */
		ADDED,
		/** Finding missed a deadline and will likely not appear on the client */
		MISSED,
		/** Removed finding */
		REMOVED,
	}

	/** The type of change. */
	private final EType change;

	/** The added or removed finding. */
	private final Finding updatedFinding;

	/** Constructor. */
	public FindingUpdate(EType change, Finding updatedFinding) {
		// Both fields are non-null, so equals and hashCode never see null values and a null
		// argument fails right here.
		this.change = Objects.requireNonNull(change);
		this.updatedFinding = Objects.requireNonNull(updatedFinding);
	}

	/** Returns the type of change. */
	public EType getType() {
		return change;
	}

	/** Returns the updated finding. */
	public Finding getUpdatedFinding() {
		return updatedFinding;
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
		FindingUpdate that = (FindingUpdate) other;
		// Two updates are equal only when both the type and the finding match, so the same finding
		// ADDED and REMOVED stays distinct inside sets.
		return Objects.equals(change, that.change) && Objects.equals(updatedFinding, that.updatedFinding);
	}

	@Override
	public int hashCode() {
		return Objects.hash(change, updatedFinding);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
