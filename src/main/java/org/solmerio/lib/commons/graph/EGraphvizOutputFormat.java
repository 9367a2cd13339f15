package org.solmerio.lib.commons.graph;

/**
 * Output formats GraphViz renders graphs to.
 */
public enum EGraphvizOutputFormat {

	/** Portable network graphics. */
	PNG("png"),

	/** Scalable vector graphics. */
	SVG("svg");

	/** The file extension, which is also the GraphViz format name. */
	private final String fileExtension;

	/** Constructor. */
	EGraphvizOutputFormat(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/** Returns the file extension (without dot), which is also the GraphViz format name. */
	public String getFileExtension() {
		return fileExtension;
	}
}
