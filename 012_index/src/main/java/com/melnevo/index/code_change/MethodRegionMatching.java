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

	@Override
	public String toString() {
		return newRegions.size() + " new regions, " + oldRegions.size() + " old regions";
	}

}
