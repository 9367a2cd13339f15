package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * The timestamp at which a method (given by uniform path and region) was last tested in a coverage partition, as
 * stored in the {@link MethodLastTestedIndex}. Immutable.
 */
public class AssociatedMethodTimestamp {

	/** The coverage partition. */
	private final String partition;

	/** The uniform path of the file containing the method. */
	private final String uniformPath;

	/** The region of the method in its file. */
	private final OffsetBasedRegion associatedRegion;

	/** The timestamp at which the method was last tested. */
	private final long timestamp;

	/** Constructor. */
	public AssociatedMethodTimestamp(String partition, String uniformPath, OffsetBasedRegion associatedRegion,
			long timestamp) {
		this.partition = partition;
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
		this.timestamp = timestamp;
	}

	/** Returns the coverage partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path of the file containing the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method in its file. */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the timestamp at which the method was last tested. */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns a copy of this timestamp associated with the location of the given method (e.g. the successor of the
	 * method this timestamp was recorded for).
	 */
	public AssociatedMethodTimestamp withAssociatedMethod(AssociatedMethodInfo method) {
		return new AssociatedMethodTimestamp(partition, method.getUniformPath(), method.getAssociatedRegion(),
				timestamp);
	}

	@Override
	public String toString() {
		return partition + ":" + uniformPath + associatedRegion + "@" + timestamp;
	}
}
