/*
 * Reads Bitbucket's pull request diff JSON and reduces it to per-file maps keyed by destination
 * path. Each diff holds a destination side and hunks; each hunk holds segments, and each segment
 * holds lines with source and destination numbers. getPathToDiffRightSideRangesMap turns every
 * hunk into an inclusive destination line range. getPathToDiffContextLinesMap flattens all lines
 * of a file and keeps only those whose segment type is "CONTEXT", mapping destination line to
 * source line. All nested types except PullRequestDiffs are private and reached only through these
 * two methods.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.PairList;

/** Deserializable class holding relevant data for processing Bitbucket API response for getting PR diffs. */
public class BitbucketPullRequestDiffs {

	/** Base diff data wrapper. */
	public static class PullRequestDiffs {

		@JsonProperty(value = "fromHash")
		private String fromHash;

		@JsonProperty(value = "toHash")
		private String toHash;

		@JsonProperty(value = "diffs")
		private PullRequestDiff[] diffs;

		/**
		 * Arrays.asList throws NullPointerException when the JSON had no diffs array; unlike
		 * PullRequestDiff.getHunks there is no empty-list fallback here.
		 */
		List<PullRequestDiff> getDiffs() {
			return Arrays.asList(diffs);
		}

		/** Returns mapping from file path to its diff ranges. */
		public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
			Map<String, PairList<Integer, Integer>> result = new HashMap<>();
			// A diff with no destination lands under a null key, which HashMap accepts. A later
			// diff with the same path replaces the earlier one's ranges.
			getDiffs().forEach(diff -> result.put(diff.getDestinationPath(), diff.getDestinationRangesFromHunks()));
			return result;
		}

		/** Returns mapping from file path to Bitbucket context lines. */
		public Map<String, Map<Integer, Integer>> getPathToDiffContextLinesMap() {
			Map<String, Map<Integer, Integer>> result = new HashMap<>();
			getDiffs().forEach(diff -> {
				// Collectors.toMap throws IllegalStateException if two context lines in one file
				// share a destination line. For example, a context line with source 10 and
				// destination 12 yields the entry 12 to 10.
				Map<Integer, Integer> contextLinesMap = diff.getAllDiffLines().stream()
						.filter(line -> line.getLineType().equals("CONTEXT")).collect(Collectors.toMap(
								DiffLine::getDestinationLine,
								DiffLine::getSourceLine
						));

				result.put(diff.getDestinationPath(), contextLinesMap);
			});
			return result;
		}
	}

	/** Holds list of diff hunks. */
	private static class PullRequestDiff {

		@JsonProperty(value = "source")
		private DiffSide source;

		@JsonProperty(value = "destination")
		private DiffSide destination;

		@JsonProperty(value = "hunks")
		private DiffHunk[] hunks;

		String getDestinationPath() {
			// Null when the diff has no destination object, which becomes a null map key in the
			// callers.
			return destination == null ? null : destination.getPath();
		}

		List<DiffHunk> getHunks() {
			// A missing hunks array gives an empty list, so such a file maps to an empty range
			// list and an empty context map.
			return hunks == null ? Collections.emptyList() : Arrays.asList(hunks);
		}

		PairList<Integer, Integer> getDestinationRangesFromHunks() {
			PairList<Integer, Integer> ranges = new PairList<>();
			// One start and end pair per hunk, kept in hunk order.
			getHunks().forEach(hunk -> ranges.add(hunk.getDestinationStartLine(), hunk.getDestinationEndLine()));
			return ranges;
		}

		/**
		 * Lines are collected hunk by hunk and segment by segment, each tagged with its segment's
		 * type by getDiffLines.
		 */
		List<DiffLine> getAllDiffLines() {
			List<DiffLine> diffLines = new ArrayList<>();
			for (DiffHunk hunk : getHunks()) {
				for (DiffSegment segment : hunk.getSegments()) {
					diffLines.addAll(segment.getDiffLines());
				}
			}
			return diffLines;
		}
	}

	/** Diff destination or source side representation. */
	private static class DiffSide {

		/**
		 * The path is read from the side object's "toString" property, not from a property named
		 * path.
		 */
		@JsonProperty(value = "toString")
		private String path;

		public String getPath() {
			return path;
		}
	}

	/** Holds list of affected lines. */
	private static class DiffHunk {

		@JsonProperty(value = "sourceLine")
		private int sourceLine;

		@JsonProperty(value = "destinationLine")
		private int destinationLine;

		@JsonProperty(value = "sourceSpan")
		private int sourceSpan;

		@JsonProperty(value = "destinationSpan")
		private int destinationSpan;

		@JsonProperty(value = "segments")
		private DiffSegment[] segments;

		int getDestinationStartLine() {
			return destinationLine;
		}

		int getDestinationEndLine() {
			// The end is inclusive: destinationLine 10 with span 3 gives 10 to 12. A span of 0
			// gives an end one below the start, here 9.
			return destinationLine + destinationSpan - 1;
		}

		List<DiffSegment> getSegments() {
			// No null fallback: a hunk without segments throws NullPointerException when its lines
			// are collected.
			return Arrays.asList(segments);
		}
	}

	/** Holds line type and list of lines. */
	private static class DiffSegment {

		@JsonProperty(value = "type")
		private String type;

		@JsonProperty(value = "lines")
		private DiffSegmentLine[] lines;

		public String getType() {
			return type;
		}

		List<DiffSegmentLine> getSegmentLines() {
			return Arrays.asList(lines);
		}

		/**
		 * Copies the segment's type onto every line, because the line objects in the JSON carry
		 * only numbers.
		 */
		List<DiffLine> getDiffLines() {
			List<DiffLine> lines = new ArrayList<>();
			getSegmentLines()
					.forEach(line -> lines.add(new DiffLine(getType(), line.getSource(), line.getDestination())));
			return lines;
		}
	}

	/** Holds source and destination line. */
	private static class DiffSegmentLine {

		@JsonProperty(value = "source")
		private int source;

		@JsonProperty(value = "destination")
		private int destination;

		public int getDestination() {
			return destination;
		}

		public int getSource() {
			return source;
		}
	}

	/** Diff line with additional properties such as source and destination line numbers and also the type of it. */
	private static class DiffLine {

		private final String lineType;
		private final int destinationLine;
		private final int sourceLine;

		/**
		 * The parameters come in source then destination order, the reverse of the field
		 * declarations; getDiffLines passes them in this order.
		 */
		DiffLine(String lineType, int sourceLine, int destinationLine) {
			this.lineType = lineType;
			this.sourceLine = sourceLine;
			this.destinationLine = destinationLine;
		}

		String getLineType() {
			return lineType;
		}

		int getDestinationLine() {
			return destinationLine;
		}

		int getSourceLine() {
			return sourceLine;
		}

	}
}
