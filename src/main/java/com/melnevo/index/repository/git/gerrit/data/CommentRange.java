package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The range of a comment in a file of a Gerrit change. */
public class CommentRange {

	/** The first line (1-based). */
	@JsonProperty("start_line")
	private final int startLine;

	/** The character in the first line at which the range starts (0-based). */
	@JsonProperty("start_character")
	private final int startCharacter;

	/** The line in which the range ends. */
	@JsonProperty("end_line")
	private final int endLine;

	/** The character in the last line at which the range ends (exclusive). */
	@JsonProperty("end_character")
	private final int endCharacter;

	/** Creates a range covering the whole given line (up to the start of the next line). */
	public CommentRange(int line) {
		startLine = line;
		startCharacter = 0;
		endLine = line + 1;
		endCharacter = 0;
	}
}
