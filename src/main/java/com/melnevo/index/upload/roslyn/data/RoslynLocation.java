package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A location of a Roslyn result: the file and region, given as <code>resultFile</code> (SARIF 1) or
 * <code>physicalLocation</code> (SARIF 2).
 */
public class RoslynLocation {

	/** The location in SARIF 1. */
	@JsonProperty("resultFile")
	private RoslynPhysicalLocation resultFile;

	/** The location in SARIF 2. */
	@JsonProperty("physicalLocation")
	private RoslynPhysicalLocation physicalLocation;

	/** Returns the file and region of the location. */
	public RoslynPhysicalLocation getResultLocation() {
		if (resultFile != null) {
			return resultFile;
		}
		return physicalLocation;
	}
}
