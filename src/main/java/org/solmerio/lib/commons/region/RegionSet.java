package org.solmerio.lib.commons.region;

import java.util.TreeSet;

/** A set of regions, which may overlap. Empty regions are not added. */
public class RegionSet extends TreeSet<Region> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Adds the region unless it is empty. */
	@Override
	public boolean add(Region region) {
		if (region.isEmpty()) {
			return false;
		}
		return super.add(region);
	}

	/** Returns the number of positions covered by the regions; positions covered by several count once. */
	public int getPositionCount() {
		int count = 0;
		boolean first = true;
		int coveredUpTo = 0;
		// Regions are sorted by start, so each region only adds the positions after the end covered so far
		for (Region region : this) {
			int start = region.getStart();
			if (!first) {
				start = Math.max(start, coveredUpTo + 1);
			}
			if (region.getEnd() >= start) {
				count += region.getEnd() - start + 1;
			}
			coveredUpTo = first ? region.getEnd() : Math.max(coveredUpTo, region.getEnd());
			first = false;
		}
		return count;
	}
}
