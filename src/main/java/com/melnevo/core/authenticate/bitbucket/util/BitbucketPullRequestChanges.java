/*
 * Maps a pull request change listing: the two commit hashes that bound the comparison, and one
 * DiffPath per changed file. In each DiffPath the path text sits in a nested object, under a field
 * named toString.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/** Class representing Bitbucket pull request change info */
public class BitbucketPullRequestChanges {

	public static class PullRequestChanges {
		@JsonProperty(value = "fromHash")
		private String fromHash;
		@JsonProperty(value = "toHash")
		private String toHash;
		@JsonProperty(value = "values")
		private DiffPath[] values;

		public String getFromHash() {
			return fromHash;
		}

		public String getToHash() {
			return toHash;
		}

		/**
		 * A fixed-size list backed by the array, so adding or removing elements throws.
		 */
		public List<DiffPath> getValues() {
			return Arrays.asList(values);
		}
	}

	public static class DiffPath {
		@JsonProperty(value = "path")
		private Path path;
		@JsonProperty(value = "srcPath")
		private Path srcPath; // used in the case of a rename

		public String getPath() {
			// Reads the JSON field called toString, not Object.toString(), and it needs the path
			// object to be present.
			return path.toString;
		}

		public String getSrcPath() {
			// When no srcPath is sent, the file counts as not renamed and its current path also
			// serves as the source path.
			if (srcPath == null) {
				return getPath();
			}
			return srcPath.toString;
		}
	}

	private static class Path {
		@JsonProperty(value = "toString")
		private String toString;
	}
}
