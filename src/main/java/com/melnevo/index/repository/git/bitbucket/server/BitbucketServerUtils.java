package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestChanges;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestDiffs;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequestComment;
import com.melnevo.index.utils.LinkCreationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Contains util methods for Bitbucket server
 */
public class BitbucketServerUtils {

	/** Yellow finding emoji. */
	protected static final String YELLOW_FINDING_EMOJI = ":warning: ";

	/** Red finding emoji. */
	protected static final String RED_FINDING_EMOJI = ":no_entry: ";

	/** Creates a list of inline comments from the given findings */
	protected static List<BitbucketServerPullRequestComment.PullRequestInlineComment> createInlineCommentsFromFindings(
			BitbucketPullRequestChanges.PullRequestChanges changes, List<TrackedFinding> addedFindings,
			CommitDescriptor analysisCommit, BitbucketPullRequestDiffs.PullRequestDiffs diffs, String baseUrl,
			String projectAlias) {
		List<BitbucketServerPullRequestComment.PullRequestInlineComment> commentsToBeAdded = new ArrayList<>();
		// Maps each changed path to its path before the change, so comments on renamed files carry
		// both paths. Duplicate paths in the changes would make toMap throw IllegalStateException.
		Map<String, String> pathToSrcPath = changes.getValues().stream()
				.collect(Collectors.toMap(BitbucketPullRequestChanges.DiffPath::getPath,
						BitbucketPullRequestChanges.DiffPath::getSrcPath));
		Map<String, List<TrackedFinding>> pathToFindings = addedFindings.stream()
				.collect(Collectors.groupingBy(finding -> finding.getLocation().getUniformPath()));
		Map<String, PairList<Integer, Integer>> pathToDiffRangesMap = diffs.getPathToDiffRightSideRangesMap();
		Map<String, Map<Integer, Integer>> pathToDiffContextLinesMap = diffs.getPathToDiffContextLinesMap();
		// Findings in files absent from the diff get null ranges and produce no comments.
		pathToFindings.forEach((path, findingsList) -> {
			commentsToBeAdded.addAll(
					getInlineCommentsForPath(path, pathToSrcPath.get(path), findingsList, changes.getToHash(),
							changes.getFromHash(), analysisCommit,
							pathToDiffRangesMap.get(path), pathToDiffContextLinesMap.get(path), baseUrl, projectAlias));
		});
		return commentsToBeAdded;
	}

	/** Creates inline comments for findings in the given file */
	private static List<BitbucketServerPullRequestComment.PullRequestInlineComment> getInlineCommentsForPath(
			String path, String srcPath, List<TrackedFinding> findingsList, String toHash, String fromHash,
			CommitDescriptor analysisCommit, PairList<Integer, Integer> diffRanges,
			Map<Integer, Integer> contextLinesMap, String baseUrl, String projectAlias) {
		List<BitbucketServerPullRequestComment.PullRequestInlineComment> fileComments = new ArrayList<>();

		// Files with no right-side diff ranges get no comments because Bitbucket cannot anchor
		// them.
		if (diffRanges == null) {
			return fileComments;
		}

		// Findings resolving to the same diff line are merged into one comment, so a line never
		// gets more than one.
		Map<Integer, List<TrackedFinding>> lineToFindingsMap = findingsList.stream()
				.collect(Collectors.groupingBy(
						finding -> getCorrespondingDiffLine(finding, diffRanges)
				));
		lineToFindingsMap.forEach((line, findings) -> {
			String text = createInlineCommentContent(findings, analysisCommit, baseUrl, projectAlias);
			String lineType = "ADDED";

			// Adjust lineType and line according to diff data
			if (contextLinesMap.containsKey(line)) {
				lineType = "CONTEXT";
				line = contextLinesMap.get(line);
			}

			fileComments.add(new BitbucketServerPullRequestComment.PullRequestInlineComment(text, fromHash, toHash,
					path, srcPath, line, lineType));
		});

		return fileComments;
	}

	/**
	 * Returns the line of the finding that is reported in the diff. This method
	 * tries to return the start line, but if this not reported in the diff, it
	 * returns the end line. If this is also not reported, or the finding has no
	 * text region, it returns the closest line in the diff.
	 */
	private static int getCorrespondingDiffLine(TrackedFinding finding, PairList<Integer, Integer> diffRanges) {
		ElementLocation findingLocation = finding.getLocation();
		if (!(findingLocation instanceof TextRegionLocation)) {
			// Findings without a text region are anchored to the first diff line at or after line
			// 1.
			return getClosestLineInDiff(1, diffRanges);
		}
		TextRegionLocation regionLocation = (TextRegionLocation) findingLocation;

		int startLine = regionLocation.getRawStartLine();
		if (lineIsInDiff(startLine, diffRanges)) {
			return startLine;
		}
		int endLine = regionLocation.getRawEndLine();
		if (lineIsInDiff(endLine, diffRanges)) {
			return endLine;
		}
		// If neither end of the region is in the diff, e.g. a finding on lines 3-5 with ranges
		// [10,20], it is placed at the next range start, here 10.
		return getClosestLineInDiff(startLine, diffRanges);
	}

	/**
	 * Returns the closest line in the diff from the given {@code line} number. This method tries to return the line
	 * below {@code line}, but if there is no next, it returns the last line of the diff.
	 */
	private static int getClosestLineInDiff(int line, PairList<Integer, Integer> diffRanges) {
		// find closest diff range greater than the given line
		PairList<Integer, Integer> filteredRanges = diffRanges
				.filter((start, end) -> line < start && line < end);

		if (filteredRanges.isEmpty()) { // no next diff range greater than given line exists -> take last diff range
			// Fails with NoSuchElementException if diffRanges is empty; callers skip files without
			// ranges.
			return Collections.max(diffRanges.extractSecondList());
		} else { // closest diff range greater than given line found -> take first line of this range
			return Collections.min(filteredRanges.extractFirstList());
		}
	}

	/** Returns {@code true} if the given line is reported in the diff ranges. */
	private static boolean lineIsInDiff(int line, PairList<Integer, Integer> diffRanges) {
		// Both range bounds are inclusive.
		return diffRanges.anyMatch((start, end) -> line >= start && line <= end);
	}

	/** Creates the content of an inline comment */
	private static String createInlineCommentContent(List<TrackedFinding> findings, CommitDescriptor analysisCommit,
			String baseUrl, String projectAlias) {

		StringBuilder builder = new StringBuilder();

		for (TrackedFinding finding : findings) {
			// Any assessment other than yellow, including red, gets the red marker.
			if (finding.getAssessment() == ETrafficLightColor.YELLOW) {
				builder.append(YELLOW_FINDING_EMOJI);
			} else {
				builder.append(RED_FINDING_EMOJI);
			}

			builder.append(finding.getMessage())
					.append(" [(view in Melnevo)]")
					.append("(")
					.append(LinkCreationUtils.createFindingsDetailLink(baseUrl, projectAlias, finding.getId(),
							analysisCommit))
					.append(")")
					.append("\n");
		}

		return builder.toString();
	}
}
