/*
 * Jackson types for reading pull request comments and for writing inline comments.
 * PullRequestComments wraps the "values" array of immutable PullRequestComment objects, which
 * Jackson builds through their annotated constructor. PullRequestInlineComment is built in code
 * from text plus anchor data and creates its own PullRequestCommentAnchor from those arguments.
 * The anchor's fileType and diffType are fixed, so callers choose only hashes, paths, line and
 * lineType.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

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
		 * Shared by the field annotations and the constructor parameters, so the JSON names for
		 * reading and writing cannot drift apart.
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
		 * Fields are final, so Jackson must go through this constructor instead of setting fields
		 * after a no-argument construction.
		 */
		@JsonCreator
		public PullRequestComment(@JsonProperty(value = ID_PROPERTY) long id,
				@JsonProperty(value = TEXT_PROPERTY) String text, @JsonProperty(value = VERSION_PROPERTY) long version) {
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

		/**
		 * The last six arguments go straight into the anchor in the same order; only text stays on
		 * this object.
		 */
		public PullRequestInlineComment(String text, String fromHash, String toHash, String path, String srcPath,
				long line, String lineType) {
			this.text = text;
			this.anchor = new PullRequestCommentAnchor(fromHash, toHash, path, srcPath, line, lineType);
		}
	}

	/**
	 * Private, so the only way to create one is through PullRequestInlineComment's constructor.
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
		 * Initialised inline and not settable, so every anchor is written with fileType "TO"
		 * whatever the caller passes.
		 */
		@JsonProperty(value = "fileType")
		private final String fileType = "TO";

		@JsonProperty(value = "lineType")
		private final String lineType;

		/**
		 * Likewise fixed, so every anchor is written with diffType "EFFECTIVE".
		 */
		@JsonProperty(value = "diffType")
		private final String diffType = "EFFECTIVE";

		PullRequestCommentAnchor(String fromHash, String toHash, String path, String srcPath, long line,
				String lineType) {
			this.fromHash = fromHash;
			this.toHash = toHash;
			this.path = path;
			this.srcPath = srcPath;
			this.line = line;
			this.lineType = lineType;
		}
	}
}
