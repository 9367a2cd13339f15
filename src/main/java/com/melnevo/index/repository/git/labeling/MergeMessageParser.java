/*
 * Extracts branch names from a commit's merge message with four regular expressions tried in a
 * fixed order, passing every name through the labeler's lookupBranchName.
 * tryToExtractParentsFromMergeMessage returns the target branch as the first parent and the merged
 * branch as the second parent, each empty when the message does not name it.
 * tryToGetBranchNameFromMergeMessage returns only the target branch.
 */
package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.Pair;

public class MergeMessageParser {

	/**
	 * A name may be wrapped in single quotes and may not end with a period, so a sentence-ending
	 * dot is left out: "Merge branch 'a/b' into dev." gives a/b and dev.
	 */
	private static final String BRANCHNAME_PATTERN = "'?([^'\\s]*[^'\\s.])'?";

	private static final Pattern MERGE_BRANCH_INTO_BRANCH_PATTERN = Pattern
			.compile("^Merge\\s+[\\w-]*\\s*branch\\s+" + BRANCHNAME_PATTERN + ".*into\\s+"
					+ BRANCHNAME_PATTERN + "\\.?$", Pattern.MULTILINE);
	/**
	 * MULTILINE lets ^ and $ match at line ends, so find() accepts the merge line anywhere in a
	 * multi-line message.
	 */
	private static final Pattern MERGE_BRANCH_PATTERN = Pattern
			.compile("^Merge branch\\s+" + BRANCHNAME_PATTERN + ".*$", Pattern.MULTILINE);
	/**
	 * For example, "Merge pull request #7 from u/fix" captures only u/fix, the merged branch.
	 */
	private static final Pattern MERGE_REQUEST_PATTERN = Pattern
			.compile("^Merge pull request [#0-9]+ from " + BRANCHNAME_PATTERN + "$", Pattern.MULTILINE);
	private static final Pattern MERGE_REQUEST_IN_PATTERN = Pattern.compile(
			"^Merge pull request [#0-9]+ in [^\\s]* from " + BRANCHNAME_PATTERN + " to " + BRANCHNAME_PATTERN + "$",
			Pattern.MULTILINE);

	/** Tries to extract the first and second parent from a merge message. */
	public static Pair<Optional<String>, Optional<String>> tryToExtractParentsFromMergeMessage(CommitGraphNode node,
			IBranchLabeler branchLabeler) {
		String mergeMessage = node.getCommitMessage();
		Matcher matcher = MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		// Group 2, after "into", is the target and so the first parent, while group 1 is the
		// merged branch.
		if (matcher.find() && matcher.groupCount() == 2) {
			String firstParentBranch = branchLabeler.lookupBranchName(matcher.group(2).trim());
			String secondParentBranch = branchLabeler.lookupBranchName(matcher.group(1).trim());
			return new Pair(Optional.of(firstParentBranch), Optional.of(secondParentBranch));
		}

		// Checked after the "into" form, which this pattern would also match while reporting only
		// the source.
		matcher = MERGE_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find()) {
			return extractSecondParent(branchLabeler, matcher);
		}

		matcher = MERGE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find()) {
			return extractSecondParent(branchLabeler, matcher);
		}

		matcher = MERGE_REQUEST_IN_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			String firstParentBranch = branchLabeler.lookupBranchName(matcher.group(2).trim());
			String secondParentBranch = branchLabeler.lookupBranchName(matcher.group(1).trim());
			return new Pair(Optional.of(firstParentBranch), Optional.of(secondParentBranch));
		}
		return new Pair(Optional.empty(), Optional.empty());
	}

	private static Pair<Optional<String>, Optional<String>> extractSecondParent(IBranchLabeler branchLabeler,
			Matcher matcher) {
		String mergedBranchName = branchLabeler.lookupBranchName(matcher.group(1).trim());
		return new Pair<>(Optional.empty(), Optional.of(mergedBranchName));
	}

	/** Tries to extract the name of the target branch from a merge message. */
	public static Optional<String> tryToGetBranchNameFromMergeMessage(CommitGraphNode node,
			IBranchLabeler branchLabeler) {
		// Messages that name only a source yield empty here, since they name no target.
		String mergeMessage = node.getCommitMessage();
		Matcher matcher = MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find()) {
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}
		matcher = MERGE_REQUEST_IN_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}
		return Optional.empty();
	}

}
