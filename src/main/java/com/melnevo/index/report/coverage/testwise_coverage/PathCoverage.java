package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** The coverage of a test in the files of one directory (path). */
public class PathCoverage {

	/** The directory path the file names are relative to (may be empty). */
	@JsonProperty("path")
	public final String path;

	/** The coverage per file. */
	@JsonProperty("files")
	public final List<FileCoverage> files;

	/** Constructor. */
	@JsonCreator
	public PathCoverage(@JsonProperty("path") String path, @JsonProperty("files") List<FileCoverage> files) {
		this.path = path;
		if (files == null) {
			this.files = new ArrayList<>();
		} else {
			this.files = files;
		}
	}
}
