package com.melnevo.service.metrics.treemap;

import java.util.ArrayList;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Wrapper for the {@link TreeMapNode} that contains additional parameters that
 * were used for filtering the files for the treemap.
 */
@ExportToJavaScript
public class FilteredTreeMapWrapper {

	/**
	 * The paths of files that were part of the {@link #treemap}.
	 */
	private final ArrayList<String> affectedPaths;

	/**
	 * The actual treemap.
	 */
	private TreeMapNode treemap;

	/**
	 * The overall number of files.
	 */
	private final int overallFiles;

	/**
	 * The cumulative lines of code of the affected files.
	 */
	private final int affectedLoc;

	/**
	 * The number of files that are part of the {@link #treemap}.
	 */
	private final int affectedFiles;

	/**
	 * The overall number of hits for the files that are part of the {@link #treemap}.
	 */
	private final int overallHits;

	/**
	 * Instantiates a new filtered tree map wrapper.
	 *
	 * @param affectedPaths the paths of files that were part of the {@link #treemap}
	 *        .
	 * @param overallFiles  the overall number of files
	 * @param affectedLoc   the cumulative lines of code of the affected files
	 * @param affectedFiles the number of files that are part of the {@link #treemap}.
	 * @param overallHits   the overall number of hits for the files that are part of
	 *        the {@link #treemap}.
	 */
	public FilteredTreeMapWrapper(ArrayList<String> affectedPaths, TreeMapNode treemap, int overallFiles,
								  int affectedLoc, int affectedFiles, int overallHits) {
		// The path list is stored as given, without a copy, so later changes made by the caller
		// show up here.
		this.affectedPaths = affectedPaths;
		this.treemap = treemap;
		this.overallFiles = overallFiles;
		this.affectedLoc = affectedLoc;
		this.affectedFiles = affectedFiles;
		this.overallHits = overallHits;
	}

	/** Returns the treemap. */
	public TreeMapNode getTreemap() {
		// The treemap is the only mutable field, so it can be replaced, for example after a layout
		// step, while the counts stay fixed.
		return treemap;
	}

	/** Sets the treemap. */
	public void setTreemap(TreeMapNode treemap) {
		this.treemap = treemap;
	}
}
