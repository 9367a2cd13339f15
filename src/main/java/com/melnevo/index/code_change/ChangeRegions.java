package com.melnevo.index.code_change;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * The {@link ChangeRegion}s of one file (usually one per top-level method), each with the timestamp of its last
 * change, as stored in the {@link CodeChangeIndex}. The creation timestamp is the time at which the regions of the file
 * were last determined; it stands for the last change of code outside all regions.
 */
@ExportToJavaScript
public class ChangeRegions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The time at which the regions of the file were determined. */
	@JsonProperty("creationTimestamp")
	private final long creationTimestamp;

	/** The regions, ordered by their offsets. */
	@JsonProperty("regions")
	private final List<ChangeRegion> regions = new ArrayList<>();

	/** Constructor. */
	public ChangeRegions(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/** Returns the time at which the regions of the file were determined. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Returns the (modifiable) list of regions. */
	public List<ChangeRegion> getRegions() {
		return regions;
	}

	/**
	 * Returns the latest change timestamp of the regions overlapping the given offsets (both inclusive). If no region
	 * overlaps them, the code lies outside all regions and the creation timestamp is returned.
	 */
	public long getMaximalTimestamp(int startOffset, int endOffset) {
		long maximum = Long.MIN_VALUE;
		boolean overlapFound = false;
		for (ChangeRegion region : regions) {
			if (region.getStart() <= endOffset && startOffset <= region.getEnd()) {
				maximum = Math.max(maximum, region.getLastChangeTimestamp());
				overlapFound = true;
			}
		}
		if (!overlapFound) {
			return creationTimestamp;
		}
		return maximum;
	}

	/** Returns the region with the offsets of the given region, or null if there is none. */
	public ChangeRegion findRegion(OffsetBasedRegion region) {
		for (ChangeRegion changeRegion : regions) {
			if (changeRegion.getStart() == region.getStart() && changeRegion.getEnd() == region.getEnd()) {
				return changeRegion;
			}
		}
		return null;
	}

	/** Replaces the region with the offsets of the given region by it, or adds it (keeping the order) if there is none. */
	public void replaceRegion(ChangeRegion region) {
		regions.remove(findRegion(region));
		regions.add(region);
		sortRegions();
	}

	/** Sorts the regions by their offsets. */
	public void sortRegions() {
		regions.sort(Comparator.comparingInt(ChangeRegion::getStart).thenComparingInt(ChangeRegion::getEnd));
	}

	@Override
	public String toString() {
		return "ChangeRegions@" + creationTimestamp + regions;
	}
}
