package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project;

import java.util.Map;

/**
 * {@link ProjectComparisonContributionBase} implementation that compares paths
 * of files in the project repository.
 */
public class FilePathsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1;

	/** Maps file paths to content hashes. */
	private final Map<String, String> contentHashByFilePath;

	/** Constructor. */
	public FilePathsComparisonContribution(String contributor, String project,
			Map<String, String> contentHashByFilePath) {
		super(contributor, project);
		// The map is kept as passed; later changes by the caller show through getValues.
		this.contentHashByFilePath = contentHashByFilePath;
	}

	@Override
	public Map<String, String> getValues() {
		// Keys are file paths and values are content hashes, so a path that exists on both sides
		// with different content appears as a diff.
		return contentHashByFilePath;
	}
}
