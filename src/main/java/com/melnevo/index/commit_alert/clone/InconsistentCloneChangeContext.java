package com.melnevo.index.commit_alert.clone;

import com.melnevo.index.commit_alert.ICommitAlertContext;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Alert-specific context information.
 */
public class InconsistentCloneChangeContext implements ICommitAlertContext {

	/**
	 * Serialized as part of CommitAlert, so field changes affect stored alerts.
	 */
	private static final long serialVersionUID = 1L;

	/** The clone finding's ID that was removed. The other sibling is implicitly contained in this ID. */
	private final String removedCloneId;

	/** Location of old state of the removed clone. */
	private final TextRegionLocation oldCloneLocation;

	/** Adjusted old clone location to align location within new state. */
	private final TextRegionLocation expectedCloneLocation;

	/**
	 * Adjusted location of first still-existing sibling. Note that the location is adjusted. This is because the actual
	 * sibling (without any changes) might never have existed. Thus, it is sometimes necessary to transform the sibling
	 * based on the file's changes to a state that might never have existed within the sibling itself.
	 * <p>
	 * Even if the sibling also changed, it is very unlikely that these changes are the same (otherwise we have a very
	 * bad clone).
	 */
	private final TextRegionLocation expectedSiblingLocation;

	/** Full constructor. */
	public InconsistentCloneChangeContext(String removedCloneId, TextRegionLocation oldCloneLocation,
			TextRegionLocation expectedCloneLocation, TextRegionLocation expectedSiblingLocation) {
		// All locations are stored as given. The expected locations are in the current version's
		// text and the old location is in the previous version's text.
		this.removedCloneId = removedCloneId;
		this.oldCloneLocation = oldCloneLocation;
		this.expectedCloneLocation = expectedCloneLocation;
		this.expectedSiblingLocation = expectedSiblingLocation;
	}

	/** Returns the original ID. */
	public String getRemovedCloneId() {
		return removedCloneId;
	}

	/** Returns the original clone location for the removed clone. */
	public TextRegionLocation getOldCloneLocation() {
		return oldCloneLocation;
	}

	/** Returns the expected clone location for the still existing clone in the current version. */
	public TextRegionLocation getExpectedCloneLocation() {
		return expectedCloneLocation;
	}

	/** Returns the expected sibling location for the still existing sibling in the current version. */
	public TextRegionLocation getExpectedSiblingLocation() {
		return expectedSiblingLocation;
	}

}
