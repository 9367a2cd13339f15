package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A tracked finding together with the context it is in.
 */
class TrackedFindingWithContext {

	private final TrackedFinding finding;
	private final TextRegionLocationContext locationContext;

	/**
	 * Creates a finding together with its surrounding context that will be
	 * tracked.
	 *
	 * @param finding the tracked finding that is part of the historic commit.
	 * @param element the tracked element in which the finding resides in the
	 *                historic commit. This is relevant when two elements with
	 *                the same name reside in the same file, but the finding
	 *                resides in line Y instead of line X.
	 */
	public TrackedFindingWithContext(TrackedFinding finding, TrackedElement element) {
		this.finding = finding;

		// The location must be a text region; any other location type fails the checked cast here,
		// so only text-region findings can be tracked.
		TextRegionLocation location = CCSMAssert.checkedCast(finding.getLocation(), TextRegionLocation.class);
		this.locationContext = new TextRegionLocationContext(location, element);
	}

	/** Returns the wrapped {@link TrackedFinding}. */
	public TrackedFinding getFinding() {
		return finding;
	}

	/** Returns the index of the first unit covered in the {@link #getContent()} list. */
	public int getContentStartUnitIndex() {
		return locationContext.getContentStartUnitIndex();
	}

	/** Returns the number of units in the content of the wrapped finding. */
	public int getContentLength() {
		return locationContext.getContentLength();
	}

	/** Returns the uniform path of the finding's location. */
	public String getUniformPath() {
		return finding.getLocation().getUniformPath();
	}

	/** Checks if we have a Rule ID and if not, calculates the finding's normalized message. */
	public String getNormalizedMessage() {
		// A string "Rule ID" property takes precedence over the message, so findings of the same
		// rule match even when their messages differ; a non-string value falls back to the
		// normalized message.
		Object ruleId = finding.getProperties().get("Rule ID");
		if (ruleId instanceof String) {
			return (String) ruleId;
		}

		return FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/** see {@link TextRegionLocation#getRawStartLine()}. */
	public int getStartLine() {
		// The cast relies on the constructor having already checked the location type.
		return ((TextRegionLocation) finding.getLocation()).getRawStartLine();
	}

	/** @see TextRegionLocationContext#getPreContext() */
	List<TrackedUnit> getPreContext() {
		return locationContext.getPreContext();
	}

	/** @see TextRegionLocationContext#getContent() */
	List<TrackedUnit> getContent() {
		return locationContext.getContent();
	}

	/** @see TextRegionLocationContext#getPostContext() */
	List<TrackedUnit> getPostContext() {
		return locationContext.getPostContext();
	}

	/** Returns the exact representation of both this finding and its context.  @see TextRegionLocationContext#getExactRepresentation */
	public String getExactRepresentation(boolean withOffsets) {
		// The message is prefixed so that two findings with identical context but different rules
		// or messages produce different representations.
		return getNormalizedMessage() + locationContext.getExactRepresentation(withOffsets);
	}

	@Override
	public String toString() {
		// Offsets are included so that debug output distinguishes findings with equal content at
		// different positions.
		return getExactRepresentation(true);
	}
}
