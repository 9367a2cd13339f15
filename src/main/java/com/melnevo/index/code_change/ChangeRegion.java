package com.melnevo.index.code_change;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Region in a code file marked as a region that has been changed since a certain time stamp.
 */
@ExportToJavaScript
public class ChangeRegion extends OffsetBasedRegion {

	/** Serialization ID. */
	private static final long serialVersionUID = 1L;

	/** The timestamp of the last change in this region. */
	@JsonProperty(value = "lastChangeTimestamp")
	private long lastChangeTimestamp;

	/** Constructor */
	public ChangeRegion(int startOffset, int endOffset, long lastChangeTimestamp) {
		// Unlike the setter, the constructor does not check the timestamp. CodeChangeUtils also
		// builds instances whose start and end hold line numbers rather than offsets.
		super(startOffset, endOffset);
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	/** Returns the timestamp of the last change in this region. */
	public long getLastChangeTimestamp() {
		return lastChangeTimestamp;
	}

	/** Sets the timestamp of the last change in this region. */
	public void setLastChangeTimestamp(long lastChangeTimestamp) {
		// The timestamp must be strictly positive, so zero is rejected.
		CCSMAssert.isTrue(lastChangeTimestamp > 0, "Timestamp must be positive!");
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	@Override
	public String toString() {
		// The output is the region text followed by "@" and the timestamp.
		return super.toString() + "@" + lastChangeTimestamp;
	}

}
