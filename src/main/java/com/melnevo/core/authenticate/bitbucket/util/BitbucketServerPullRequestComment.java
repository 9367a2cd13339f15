/*
 * Models pull request comments in both directions. PullRequestComment is read from JSON through
 * its constructor, which keeps its id, text and version final. PullRequestInlineComment is built
 * in code and serialized with an anchor that pins it to one line of one file. Every anchor targets
 * fileType "TO" and diffType "EFFECTIVE"; only the line type varies, and it defaults to "ADDED".
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Bitbucket pull request comment class */
public class BitbucketServerPullRequestComment {

	public static class PullRequestComments {
		@JsonProperty(value = "values")
		private PullRequestComment[] values;

		public PullRequestComment[] getValues() {
			return values;
		}
	}

	public static class PullRequestComment {
		/**
		 * The field annotations and the creator parameters share these constants, so both name the
		 * same JSON keys.
		 */
		private static final String ID_PROPERTY = "id";
		private static final String TEXT_PROPERTY = "text";
		private static final String VERSION_PROPERTY = "version";

		@JsonProperty(value = ID_PROPERTY)
		private final long id;

		@JsonProperty(value = TEXT_PROPERTY)
		private final String text;

		@JsonProperty(value = VERSION_PROPERTY)
		private final long version;

		/**
		 * Jackson needs this creator because the fields are final and the class has no no-argument
		 * constructor. By default, a missing numeric property arrives as 0.
		 */
		@JsonCreator
		public PullRequestComment(@JsonProperty(ID_PROPERTY) long id, @JsonProperty(TEXT_PROPERTY) String text,
				@JsonProperty(VERSION_PROPERTY) long version) {
			this.id = id;
			this.text = text;
			this.version = version;
		}

		public long getId() {
			return id;
		}

		public String getText() {
			return text;
		}

		public long getVersion() {
			return version;
		}
	}

	public static class PullRequestInlineComment {
		@JsonProperty(value = "text")
		private final String text;
		@JsonProperty(value = "anchor")
		private final PullRequestCommentAnchor anchor;

		public PullRequestInlineComment(String text, String fromHash, String toHash, String path, String srcPath,
				long line) {
			// Delegates with lineType "ADDED", so a comment built this way anchors only to a line
			// that the change added.
			this(text, fromHash, toHash, path, srcPath, line, "ADDED");
		}

		/**
		 * Creates an inline comment on a line of the given type of the diff (e.g. "ADDED" or
		 * "CONTEXT").
		 */
		public PullRequestInlineComment(String text, String fromHash, String toHash, String path, String srcPath,
				long line, String lineType) {
			this.text = text;
			// The anchor holds all the location data, and the comment itself keeps only its text.
			this.anchor = new PullRequestCommentAnchor(fromHash, toHash, path, srcPath, line, lineType);
		}
	}

	/**
	 * Anchor placing the comment on a line (of the given line type, added lines by default) of the
	 * effective diff of the target file.
	 */
	private static class PullRequestCommentAnchor {
		@JsonProperty(value = "fromHash")
		private final String fromHash;
		@JsonProperty(value = "toHash")
		private final String toHash;
		@JsonProperty(value = "path")
		private final String path;
		@JsonProperty(value = "srcPath")
		private final String srcPath;
		@JsonProperty(value = "line")
		private final long line;
		/**
		 * This field and diffType are constants but are still serialized, so every anchor sends
		 * the same fileType and diffType values whatever the caller passes.
		 */
		@JsonProperty(value = "fileType")
		private final String fileType = "TO";
		@JsonProperty(value = "lineType")
		private final String lineType;
		@JsonProperty(value = "diffType")
		private final String diffType = "EFFECTIVE";

		PullRequestCommentAnchor(String fromHash, String toHash, String path, String srcPath, long line,
				String lineType) {
			this.lineType = lineType;
			this.fromHash = fromHash;
			this.toHash = toHash;
			this.path = path;
			this.srcPath = srcPath;
			this.line = line;
		}
	}
}
