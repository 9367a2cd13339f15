package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * New and old {@link MatchRegion}s matched against one parent commit.
 */
class MethodRegionMatching implements Serializable {

	/**
	 * Both region lists are filled by the caller and refer to this single parent.
	 */
	final CommitDescriptor parentCommit;

	final List<MatchRegion> newRegions = new ArrayList<>();
	final List<MatchRegion> oldRegions = new ArrayList<>();

	public MethodRegionMatching(CommitDescriptor parentCommit) {
		this.parentCommit = parentCommit;
	}

	/** Removes the matched regions from both lists, keeping those still to be matched in a later run. */
	void removeMatchedRegions() {
		newRegions.removeIf(MatchRegion::isMatched);
		oldRegions.removeIf(MatchRegion::isMatched);
	}

	@Override
	public String toString() {
		return newRegions.size() + " new regions, " + oldRegions.size() + " old regions";
	}

}
