package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Contains information on a Gerrit revision */
@SuppressWarnings("unused")
public class RevisionInfo implements Comparable<RevisionInfo> {

	/** The number of the patchset this revision represents */
	@JsonProperty("_number")
	public int number;

	/** Map of modified file names */
	@JsonProperty("files")
	public Map<String, ?> files;

	/**
	 * Orders revisions by patchset number, so sorting puts the earliest patchset first and the
	 * newest last.
	 */
	@Override
	public int compareTo(RevisionInfo other) {
		return Integer.compare(number, other.number);
	}

	/** Returns the names of all files modified in this revision */
	public Set<String> getFilenames() {
		// A null or empty files map yields an empty set rather than null.
		if (CollectionUtils.isNullOrEmpty(files)) {
			return Collections.emptySet();
		}
		// Returns the live key set of the map, so changes to the map show through.
		return files.keySet();
	}
}
