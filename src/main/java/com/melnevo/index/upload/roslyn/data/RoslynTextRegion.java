package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A region (1-based lines and columns) of a Roslyn result location. */
public class RoslynTextRegion {

	/** The first line. */
	@JsonProperty("startLine")
	private Integer startLine;

	/** The first column. */
	@JsonProperty("startColumn")
	private Integer startColumn;

	/** The last line. */
	@JsonProperty("endLine")
	private Integer endLine;

	/** The column after the end. */
	@JsonProperty("endColumn")
	private Integer endColumn;

	/** Returns the start line. */
	public Integer getStartLine() {
		return startLine;
	}

	/** Returns the start column. */
	public Integer getStartColumn() {
		return startColumn;
	}

	/** Returns the end line (the start line if not given). */
	public Integer getEndLine() {
		if (endLine == null) {
			return startLine;
		}
		return endLine;
	}

	/** Returns the end column (the start column if not given). */
	public Integer getEndColumn() {
		if (endColumn == null) {
			return startColumn;
		}
		return endColumn;
	}

	@Override
	public String toString() {
		return "(" + startLine + ":" + startColumn + "-" + getEndLine() + ":" + getEndColumn() + ")";
	}
}
