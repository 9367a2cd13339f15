package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestDiffs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Common core functionality for the Bitbucket Server integration
 */
public class BitbucketServerUtils {

	/**
	 * The maximum amount of characters per code insight annotation and inline comment, otherwise Bitbucket Server will
	 * respond to the request with a <a href=
	 * "https://developer.atlassian.com/server/bitbucket/reference/rest-api/latest/error-handling/">400 Error Code</a>
	 * <p>
	 * <a href="https://docs.atlassian.com/bitbucket-server/rest/5.16.0/bitbucket-build-rest.html">Atlassian REST API 5.16
	 * Build Rest
	 * Documentation</a>
	 */
	private static final int INLINE_COMMENT_CHARACTER_LIMIT = 2000;

	/**
	 * Regular expression to search for clickable URL that Bitbucket Server will render.
	 * <p>
	 * Here is how Bitbucket server recognizes URLs in the annotation text<br>
	 * <a href=
	 * "https://docs.atlassian.com/bitbucket-server/rest/5.16.0/bitbucket-build-rest.html">
	 * https://docs.atlassian.com/bitbucket-server/rest/5.16.0/bitbucket-build-rest.html
	 * </a>
	 */
	private static final Pattern URL_PATTERN = Pattern.compile(
			"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
			Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Creates all {@link BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation}s for the given
	 * {@link IReviewComment}s.
	 * <p>
	 * <a href="https://developer.atlassian.com/server/bitbucket/how-tos/code-insights/">https://developer.atlassian.com
	 * /server/bitbucket/how-tos/code-insights/</a>
	 *
	 * @param reviewComments the {@link IReviewComment}s that should be converted
	 * @param diffs          all diffs for the pull request
	 * @return {@link BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation}s for each given {@link IReviewComment}
	 */
	protected static List<BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation> createCodeInsightAnnotationsFromFindings(
			List<IReviewComment> reviewComments, BitbucketServerPullRequestDiffs.PullRequestDiffs diffs) {
		// Findings are grouped by uniform path so each file's diff ranges are looked up only once.
		List<BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation> annotationsToBeAdded = new ArrayList<>();
		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.collect(Collectors.groupingBy(reviewComment -> reviewComment.getLocation().getUniformPath()));

		// A path with no diff entry gets null here. getCodeInsightAnnotationsForPath then returns
		// nothing for it, so findings outside the diff are dropped.
		Map<String, PairList<Integer, Integer>> pathToDiffRangesMap = diffs.getPathToDiffRightSideRangesMap();
		// Keys are diff line numbers, and values are the line numbers to report for context lines.
		// A path missing from this map while it has diff ranges would fail when the map is read.
		Map<String, Map<Integer, Integer>> pathToDiffContextLinesMap = diffs.getPathToDiffLinesMap();

		// The output order follows the grouping map's order, not the order of the input comments.
		pathToFindings.forEach((path, findingsList) -> annotationsToBeAdded
				.addAll(getCodeInsightAnnotationsForPath(path, findingsList, pathToDiffRangesMap.get(path),
						pathToDiffContextLinesMap.get(path))));

		return annotationsToBeAdded;
	}

	/**
	 * Creates all {@link BitbucketServerPullRequestComment.PullRequestInlineComment}s for the given
	 * {@link IReviewComment}s.
	 *
	 * @param changes        the {@link BitbucketServerPullRequestChanges.PullRequestChanges} which contains all changed
	 *                       paths
	 * @param reviewComments the {@link IReviewComment}s to convert
	 * @param diffs          all diffs for the pull request
	 * @return {@link BitbucketServerPullRequestComment.PullRequestInlineComment}s for each given {@link IReviewComment}
	 */
	protected static List<BitbucketServerPullRequestComment.PullRequestInlineComment> createInlineCommentsFromFindings(
			BitbucketServerPullRequestChanges.PullRequestChanges changes, List<IReviewComment> reviewComments,
			BitbucketServerPullRequestDiffs.PullRequestDiffs diffs) {
		// Same grouping as the code insight path. Here the rename source path and the commit
		// hashes are added for each comment.
		List<BitbucketServerPullRequestComment.PullRequestInlineComment> commentsToBeAdded = new ArrayList<>();

		// toMap throws IllegalStateException if two changes report the same path. For a path
		// missing from the changes, the source path is null.
		Map<String, String> pathToSrcPath = changes.getValues().stream()
				.collect(Collectors.toMap(BitbucketServerPullRequestChanges.DiffPath::getPath,
						BitbucketServerPullRequestChanges.DiffPath::getSrcPath));
		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.collect(Collectors.groupingBy(reviewComment -> reviewComment.getLocation().getUniformPath()));

		Map<String, PairList<Integer, Integer>> pathToDiffRangesMap = diffs.getPathToDiffRightSideRangesMap();
		Map<String, Map<Integer, Integer>> pathToDiffContextLinesMap = diffs.getPathToDiffLinesMap();

		// The "to" hash is passed as srcCommitId and the "from" hash as dstCommitId. The
		// constructor below receives them in the opposite order: dst first, then src.
		pathToFindings.forEach((path, findingsList) -> commentsToBeAdded
				.addAll(getInlineCommentsForPath(path, pathToSrcPath.get(path), findingsList, changes.getToHash(),
						changes.getFromHash(), pathToDiffRangesMap.get(path), pathToDiffContextLinesMap.get(path))));

		return commentsToBeAdded;
	}

	/**
	 * Maps comments for each path to the existing lines in the relevant git diff
	 *
	 * @param path                the path of the changed file that the comments refer to
	 * @param reviewComments      the comments to include findings that occurred in this file
	 * @param diffRanges          ranges of the corresponding file git diff, since we can only add comments on lines that already
	 *                            are part of the git diff
	 * @param diffContextLinesMap maps the line number of the diff to the actual line number.
	 * @return the annotations for the comments of the respective file
	 */
	private static List<BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation> getCodeInsightAnnotationsForPath(
			String path, List<IReviewComment> reviewComments, PairList<Integer, Integer> diffRanges,
			Map<Integer, Integer> diffContextLinesMap) {
		// Bitbucket only accepts comments on lines that are part of the diff. A file without diff
		// ranges therefore gets no annotations at all.
		List<BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation> annotations = new ArrayList<>();
		if (diffRangesEmpty(diffRanges)) {
			return annotations;
		}

		// Every finding is moved onto a line inside the diff. Several findings can land on the
		// same line and are grouped there.
		Map<Integer, List<IReviewComment>> reviewCommentsByLine = reviewComments.stream()
				.collect(Collectors.groupingBy((finding) -> getCorrespondingDiffLine(finding, diffRanges)));

		reviewCommentsByLine.forEach((line, reviewCommentsForLine) -> {
			// Context lines are remapped to their actual line number. Added lines keep the number
			// from the diff.
			if (diffContextLinesMap.containsKey(line)) {
				line = diffContextLinesMap.get(line);
			}
			annotations.addAll(getCodeInsightAnnotations(path, reviewCommentsForLine, line));
		});

		return annotations;
	}

	/**
	 * Maps comments for each path to the existing lines in the relevant git diff
	 *
	 * @param path                the path of the changed file that the comments refer to
	 * @param sourcePath          the source path of the changed file that the comments refer to. Can be different from
	 *                            path if the file got renamed.
	 * @param reviewComments      the comments to include findings that occurred in this file
	 * @param diffRanges          ranges of the corresponding file git diff, since we can only add comments on lines that already
	 *                            are part of the git diff
	 * @param diffContextLinesMap maps the line number of the diff to the actual line number.
	 * @return the inline comments, one per line of the respective file
	 */
	private static List<BitbucketServerPullRequestComment.PullRequestInlineComment> getInlineCommentsForPath(
			String path, String sourcePath, List<IReviewComment> reviewComments, String srcCommitId,
			String dstCommitId, PairList<Integer, Integer> diffRanges, Map<Integer, Integer> diffContextLinesMap) {
		List<BitbucketServerPullRequestComment.PullRequestInlineComment> fileComments = new ArrayList<>();
		// Without diff ranges there is no line the server would accept, so the file is skipped.
		if (diffRangesEmpty(diffRanges)) {
			return fileComments;
		}

		Map<Integer, List<IReviewComment>> reviewCommentsByLine = reviewComments.stream()
				.collect(Collectors.groupingBy((finding) -> getCorrespondingDiffLine(finding, diffRanges)));

		// One inline comment is made per diff line. All findings on that line are merged into a
		// single markdown text, which is then cut to the length limit.
		reviewCommentsByLine.forEach((line, reviewCommentsForLine) -> {
			String text = ensureCommentCharacterLimit(
					MergeRequestAnnotationTriggerBase.createInlineCommentMarkdownContent(reviewCommentsForLine));
			// A line is ADDED unless it appears in the context map. In that case it is CONTEXT and
			// gets its mapped line number.
			String lineType = "ADDED";
			if (diffContextLinesMap.containsKey(line)) {
				lineType = "CONTEXT";
				line = diffContextLinesMap.get(line);
			}
			BitbucketServerPullRequestComment.PullRequestInlineComment comment = new BitbucketServerPullRequestComment.PullRequestInlineComment(
					text, dstCommitId, srcCommitId, path, sourcePath, line, lineType);
			fileComments.add(comment);
		});

		return fileComments;
	}

	/** Checks if the diff ranges are empty */
	private static boolean diffRangesEmpty(PairList<Integer, Integer> diffRanges) {
		// Treats null the same as empty, so paths missing from the diff map are skipped and never
		// fail.
		return CollectionUtils.isNullOrEmpty(diffRanges);
	}

	/**
	 * Returns for a given collection of {@link IReviewComment} a collection of
	 * {@link BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation} on the given line in the given path.
	 *
	 * @param path           The path of the changed file
	 * @param reviewComments The collection of {@link IReviewComment}
	 * @param line           The line number of the file
	 * @return The collection of {@link BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation}
	 */
	private static Collection<BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation> getCodeInsightAnnotations(
			String path, List<IReviewComment> reviewComments, Integer line) {
		return CollectionUtils.map(reviewComments,
				(IReviewComment comment) -> createCodeInsightAnnotation(path, line, comment));
	}

	/**
	 * Creates a {@link BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation} for a given {@link IReviewComment}
	 * on the given line in the given path.
	 *
	 * @param path    The path of the changed file
	 * @param line    The line number of the file
	 * @param comment The {@link IReviewComment}
	 * @return The {@link BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation}
	 */
	private static BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation createCodeInsightAnnotation(String path,
			Integer line, IReviewComment comment) {
		// The text is cut to the limit before the URL search. A URL that starts past the cut point
		// is not found, and the commit detail link is kept instead.
		String text = ensureCommentCharacterLimit(comment.getText());
		String link = comment.getMelnevoCommitDetailUrl();
		Matcher matcher = URL_PATTERN.matcher(text);
		if (matcher.find()) {
			// Group 1 starts after the non-word character the pattern may consume. This keeps that
			// character in the text and out of the link.
			int matchStart = matcher.start(1);
			int matchEnd = matcher.end();
			// we set the link to that URL
			link = text.substring(matchStart, matchEnd);
			// and cut that URL out of the annotation
			text = text.substring(0, matchStart);
		}
		// map our assessment to CodeInsights severity
		String severity = switch (comment.getAssessment()) {
		// The assessment is mapped to a severity: RED to HIGH, GREEN to LOW, and anything else to
		// MEDIUM.
		case RED -> "HIGH";
		case GREEN -> "LOW";
		default -> "MEDIUM";
		};
		// Only the exact category names "Security" and "Correctness" map to a specific type. Every
		// other category becomes CODE_SMELL.
		String type = switch (comment.getCategory()) {
		case "Security" -> "VULNERABILITY";
		case "Correctness" -> "BUG";
		default -> "CODE_SMELL";
		};
		return new BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation(path, line, text, severity, type, link,
				"melnevo");
	}

	/**
	 * Bitbucket Server enforces a 2000 character limitation on the annotation and comment description
	 */
	private static @NonNull String ensureCommentCharacterLimit(String text) {
		// Texts over 2000 characters are cut to 1997 characters plus "...", so the result is
		// exactly 2000 characters long.
		if (text.length() > INLINE_COMMENT_CHARACTER_LIMIT) {
			text = text.substring(0, INLINE_COMMENT_CHARACTER_LIMIT - 3) + "...";
		}
		return text;
	}

	/**
	 * Gets the corresponding modified line in the git diff to a {@link IReviewComment}.
	 * <p>
	 * Returns the line most at the beginning of the {@link IReviewComment} that's part of a diff. If none of the lines
	 * is present in the diff, it returns the line with the smallest distance to the {@link IReviewComment}.
	 *
	 * @param diffRanges ranges of the corresponding file git diff, since we can only add comments on lines that already
	 *                   are part of the git diff
	 * @return the line matching or being closest to the {@link IReviewComment}
	 */
	public static int getCorrespondingDiffLine(IReviewComment reviewComment, PairList<Integer, Integer> diffRanges) {
		ElementLocation findingLocation = reviewComment.getLocation();
		// Findings without a text region are pinned to the diff line closest to line 1, which is
		// usually the first changed line.
		if (!(findingLocation instanceof TextRegionLocation regionLocation)) {
			return getClosestLineInDiff(1, diffRanges);
		}

		int startLine = regionLocation.getRawStartLine();
		// The start line is tried first, then the end line. Lines in between are not checked, so a
		// region that spans a diff range while both ends lie outside it falls through to the
		// closest-line search.
		if (lineIsInDiff(startLine, diffRanges)) {
			return startLine;
		}
		int endLine = regionLocation.getRawEndLine();
		if (lineIsInDiff(endLine, diffRanges)) {
			return endLine;
		}
		return getClosestLineInDiff(startLine, diffRanges);
	}

	/**
	 * Returns the line next to the given line that is part of the given diff. If the line is larger than all lines in
	 * the diffrange, the largest line of the diffrange is returned.
	 *
	 * @param line       the line should look for
	 * @param diffRanges ranges of the corresponding file git diff, since we can only add comments on lines that already
	 *                   are part of the git diff
	 * @return the next nearest line
	 */
	private static int getClosestLineInDiff(int line, PairList<Integer, Integer> diffRanges) {
		// get diff ranges which only contain lines after our start line
		PairList<Integer, Integer> filteredRanges = diffRanges
				.filter((start, end) -> line < start && line < end);

		// The filter keeps only ranges that start after the line. For line 10 with ranges (3,5)
		// and (12,14), the result is 12. With only (3,5), the result is 5, the largest range end.
		if (filteredRanges.isEmpty()) {
			// the line is larger than all lines in the diff -> get the largest number in the diffRanges
			return Collections.max(diffRanges.extractSecondList());
		} else {
			// get smallest start of the filtered entries
			return Collections.min(filteredRanges.extractFirstList());
		}
	}

	/**
	 * Returns if the given line is part of the given diff.
	 *
	 * @param line       the line should look for
	 * @param diffRanges the correspond the git diff, since we can only add comments on lines that already are part of
	 *                   the git diff
	 * @return true if line matches with one of the ranges
	 */
	private static boolean lineIsInDiff(int line, PairList<Integer, Integer> diffRanges) {
		// Both range ends are inclusive. Line 5 is in the range (5,5).
		return diffRanges.anyMatch((start, end) -> line >= start && line <= end);
	}

}
