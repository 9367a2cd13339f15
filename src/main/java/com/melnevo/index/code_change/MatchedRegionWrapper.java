package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * A wrapper for a MatchRegion which is found as matching the newRegion of the same key.
 */
public class MatchedRegionWrapper {

	/**
	 * Commit in which the old region lives; it becomes the predecessor commit recorded for the new
	 * region.
	 */
	private final CommitDescriptor parentCommit;
	/** Match region in the *old* commit */
	private final MatchRegion region;

	/** Whether this region is semantically equivalent to the new region it is matched to. */
	private final boolean semanticallyEquivalentToNewRegion;

	/**
	 * Method info may be null here and set later through setMethodInfo, so it is not final.
	 */
	public MatchedRegionWrapper(MatchRegion region, MethodInfo methodInfo, boolean semanticallyEquivalentToNewRegion,
								CommitDescriptor parentCommit) {
		this.region = region;
		this.methodInfo = methodInfo;
		this.semanticallyEquivalentToNewRegion = semanticallyEquivalentToNewRegion;
		this.parentCommit = parentCommit;
	}

	/**
	 * Leaves the method info unset; until setMethodInfo is called, the creator treats this wrapper
	 * as a dummy predecessor.
	 */
	public MatchedRegionWrapper(MatchRegion region, boolean semanticallyEquivalentToNewRegion,
								CommitDescriptor parentCommit) {
		this(region, null, semanticallyEquivalentToNewRegion, parentCommit);
	}

	public MatchRegion getOldRegion() {
		return region;
	}

	public boolean isSemanticallyEquivalentToNewRegion() {
		return semanticallyEquivalentToNewRegion;
	}

	/** Returns the {@link MethodInfo} of the old region, which may be null if none has been set. */
	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	private MethodInfo methodInfo;

	public void setMethodInfo(MethodInfo methodInfo) {
		this.methodInfo = methodInfo;
	}

	@Override
	public String toString() {
		// The region may be null, in which case the text starts with "null".
		String regionString = null;
		if (region != null) {
			regionString = region.toString();
		}
		return regionString + ", semantically equivalent to new region: " + semanticallyEquivalentToNewRegion;
	}

	public CommitDescriptor getParentCommit() {
		return parentCommit;
	}
}
