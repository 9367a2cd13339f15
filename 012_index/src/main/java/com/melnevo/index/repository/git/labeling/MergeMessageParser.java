package com.melnevo.index.repository.git.labeling;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

public class MergeMessageParser {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Captures a name without quotes or whitespace whose last character is not a dot. For
     * "'feature/x'." this captures feature/x, and the trailing dot or quote is left outside the
     * group.
     */
    private static final String BRANCH_NAME_PATTERN = "'?([^'\\s]*[^'\\s.])'?";

    private static final MergeMessageBranchExtractionPattern MERGE_BRANCH_INTO_BRANCH_PATTERN = new MergeMessageBranchExtractionPattern(
            "^Merge\\s+[\\w-]*\\s*branch\\s+" + BRANCH_NAME_PATTERN + ".*into\\s+" + BRANCH_NAME_PATTERN
                    + "\\.?$", EParentMatch.SECOND_PARENT, EParentMatch.FIRST_PARENT);

    /**
     * Captures only the target, because the quoted source is not a branch name.
     */
    private static final MergeMessageBranchExtractionPattern AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN = new MergeMessageBranchExtractionPattern(
            "^Merge\\s+\"[^\"]*\".*into\\s+" + BRANCH_NAME_PATTERN + "\\.?$",
            EParentMatch.FIRST_PARENT);

    private static final MergeMessageBranchExtractionPattern AUTOMATIC_UPSTREAM_MERGE_BRANCH_PATTERN = new MergeMessageBranchExtractionPattern(
            "^Automatic upstream merge\\s+\\(\\s*" + BRANCH_NAME_PATTERN + "\\s+->\\s+"
                    + BRANCH_NAME_PATTERN + "\\s*\\).*$", EParentMatch.SECOND_PARENT, EParentMatch.FIRST_PARENT);

    /**
     * Captures only the source branch. Its trailing .* would also accept the "into" form, so
     * patterns that name both branches must sort before it.
     */
    private static final MergeMessageBranchExtractionPattern MERGE_BRANCH_PATTERN = new MergeMessageBranchExtractionPattern(
            "^Merge branch\\s+" + BRANCH_NAME_PATTERN + ".*$", EParentMatch.SECOND_PARENT);

    private static final MergeMessageBranchExtractionPattern MERGE_REQUEST_PATTERN = new MergeMessageBranchExtractionPattern(
            "^Merge pull request [#0-9]+ from " + BRANCH_NAME_PATTERN + "$", EParentMatch.SECOND_PARENT);

    private static final MergeMessageBranchExtractionPattern MERGE_REQUEST_IN_PATTERN = new MergeMessageBranchExtractionPattern(
            "^Merge pull request [#0-9]+ in \\S* from " + BRANCH_NAME_PATTERN + " to " + BRANCH_NAME_PATTERN + "$", EParentMatch.SECOND_PARENT, EParentMatch.FIRST_PARENT);

    private static final MergeMessageBranchExtractionPattern INTEGRATE_REQUEST_PATTERN = new MergeMessageBranchExtractionPattern(
            "^Integrate pull request [#0-9]+ \\(.*\\) from " + BRANCH_NAME_PATTERN + "\\+[a-z0-9]*- into "
                    + BRANCH_NAME_PATTERN + "$", EParentMatch.SECOND_PARENT, EParentMatch.FIRST_PARENT);

    /**
     * Here the first capture is the target and the second is the source, the reverse of the "into"
     * patterns.
     */
    private static final MergeMessageBranchExtractionPattern UPDATE_REQUEST_PATTERN = new MergeMessageBranchExtractionPattern(
            "^Update " + BRANCH_NAME_PATTERN + " from " + BRANCH_NAME_PATTERN + "$", EParentMatch.FIRST_PARENT,
            EParentMatch.SECOND_PARENT);

    private static final MergeMessageBranchExtractionPattern MERGE_BRANCH_WITH_COMMIT_RANGE_PATTERN = new MergeMessageBranchExtractionPattern(
            "^Merge branch " + BRANCH_NAME_PATTERN + " .*to " + BRANCH_NAME_PATTERN + "$", EParentMatch.SECOND_PARENT,
            EParentMatch.FIRST_PARENT);

    private static final MergeMessageBranchExtractionPattern MERGE_IN_REPO_PATTERN = new MergeMessageBranchExtractionPattern(
            "^Merge in .* from " + BRANCH_NAME_PATTERN + " to " + BRANCH_NAME_PATTERN + "$",
            EParentMatch.SECOND_PARENT, EParentMatch.FIRST_PARENT);

    /**
     * Must always be sorted in order from the pattern that most-likely extracts the correct 1st and 2nd
     * parent to the parser that extracts the least likely. Further, it must be sorted such that the branch
     * information we are interested in is always at the beginning of the merge message. Otherwise, if there
     * would be a user generated message that ends with e.g. "Merge branch '<some-branch>" this would be
     * wrongly matched by the merge pattern that only works on the merge message prefix.
     * Ideally, we would want to have this ordered first by number of matched parent nodes, then by
     * the length of the pattern.
     */
    private static final List<MergeMessageBranchExtractionPattern> MERGE_MESSAGE_BRANCH_EXTRACTION_PATTERNS = CollectionUtils.sort(
            List.of(MERGE_BRANCH_INTO_BRANCH_PATTERN, AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN,
                    AUTOMATIC_UPSTREAM_MERGE_BRANCH_PATTERN, MERGE_REQUEST_IN_PATTERN, INTEGRATE_REQUEST_PATTERN,
                    UPDATE_REQUEST_PATTERN, MERGE_BRANCH_WITH_COMMIT_RANGE_PATTERN, MERGE_IN_REPO_PATTERN,
                    MERGE_BRANCH_PATTERN, MERGE_REQUEST_PATTERN));

    private final @Nullable Pattern extractedBranchNameTransformationPattern;

    private final @NonNull String extractedBranchNameTransformationReplacement;

    @VisibleForTesting
    /* package */ MergeMessageParser(@Nullable Pattern extractedBranchNameTransformationPattern,
                                     @NonNull String extractedBranchNameTransformationReplacement) {
        this.extractedBranchNameTransformationPattern = extractedBranchNameTransformationPattern;
        this.extractedBranchNameTransformationReplacement = extractedBranchNameTransformationReplacement;
    }

    /**
     * Creates a new instance of this class. Reads pattern from MelnevoSystemProperties
     */
    public static @NonNull MergeMessageParser createInstance() {
        Pattern extractedBranchNameTransformationPattern = MelnevoSystemProperties.GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_PATTERN.getValue();
        String extractedBranchNameTransformationReplacement = MelnevoSystemProperties.GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_REPLACEMENT.getValue();

        return new MergeMessageParser(extractedBranchNameTransformationPattern,
                Objects.requireNonNull(extractedBranchNameTransformationReplacement));
    }

    /**
     * Like {@link #tryToGetBranchNameFromMergeMessage(CommitGraphNode, IBranchLabeler)} but instead of returning
     * one potential source branch, it tries to find the source branches for both parents.
     * Returns Pair(branch1, branch2). The pair can have empty spaces on both, one or no parent at all.
     */
    public Pair<Optional<String>, Optional<String>> tryToExtractParentsFromMergeMessage(String mergeMessage,
                                                                                        IBranchLabeler branchLabeler) {
        ParentMatchResult result = tryToExtractParentsFromMergeMessageWithoutTransformation(mergeMessage, branchLabeler);

        // Transformation runs after the labeler lookup. If it maps a name to empty, that side of
        // the pair becomes empty.
        return new Pair<>(result.firstParent().map(this::transformBranchName),
                result.secondParent().map(this::transformBranchName));
    }

    private static @NonNull ParentMatchResult tryToExtractParentsFromMergeMessageWithoutTransformation(String mergeMessage,
                                                                                                       IBranchLabeler branchLabeler) {
        // Only the first pattern that matches is used, and later patterns are not tried even if
        // that match looks weak. Branch labeler lookup runs only on that one result.
        Optional<ParentMatchResult> result = findFirstMatch(MERGE_MESSAGE_BRANCH_EXTRACTION_PATTERNS, mergeMessage, branchLabeler);

        if (result.isPresent())
            return result.get();

        // Logging is skipped for empty messages. The Supplier defers trimming until debug logging
        // is actually enabled.
        if (!mergeMessage.isEmpty()) {
            LOGGER.debug("Branch names of parent commits could not be extracted from merge message: '{}'",
                    (Supplier<?>) mergeMessage::trim);
        }

        // Both parents are empty when no pattern matches, so callers never receive null.
        return new ParentMatchResult(Optional.empty(), Optional.empty());
    }

    /**
     * Parses the commit message of this commit to extract the original branch name from a merge commit. This way,
     * Melnevo can identify different lines of development. Please note that this is a best effort, as the only
     * information available to us is the commit message.
     */
    public Optional<String> tryToGetBranchNameFromMergeMessage(CommitGraphNode commit, IBranchLabeler branchLabeler) {
        return tryToGetBranchNameFromMergeMessageWithoutTransformation(commit, branchLabeler)
                .map(this::transformBranchName);
    }

    /**
     * Tries to extract the branch name from a merge message without applying the configured
     * {@link MelnevoSystemProperties#GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_PATTERN} or {@link MelnevoSystemProperties#GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_REPLACEMENT}.
     */
    private static Optional<String> tryToGetBranchNameFromMergeMessageWithoutTransformation(CommitGraphNode commit,
                                                                                           IBranchLabeler branchLabeler) {
        String mergeMessage = commit.getCommitMessage();

        Optional<ParentMatchResult> parentMatchResult = findFirstMatch(
                getMergeMessageExtractionPatternsMatchingFirstParent(), mergeMessage, branchLabeler);
        if (parentMatchResult.isPresent()) {
            // The match comes from a pattern that declares the first parent, so the name is
            // present unless the labeler lookup mapped it to nothing.
            return parentMatchResult.flatMap(ParentMatchResult::firstParent);
        }

        if (!mergeMessage.isEmpty()) {
            LOGGER.debug("Branch name could not be extracted from merge message: '{}'", (Supplier<?>) mergeMessage::trim);
        }
        return Optional.empty();
    }

    /**
     * Returns {@link MergeMessageBranchExtractionPattern} which always match the first parent,
     * unlike e.g. {@link MergeMessageParser#MERGE_BRANCH_PATTERN} which only extracts the second parent information.
     */
    private static @NonNull List<MergeMessageBranchExtractionPattern> getMergeMessageExtractionPatternsMatchingFirstParent() {
        // Patterns that only capture the second parent are dropped here, so a message like "Merge
        // branch 'x'" alone yields no branch name for the first parent.
        return CollectionUtils.filter(MERGE_MESSAGE_BRANCH_EXTRACTION_PATTERNS,
                parser -> parser.getMatchedParents().contains(EParentMatch.FIRST_PARENT));
    }

    private static Optional<ParentMatchResult> findFirstMatch(List<MergeMessageBranchExtractionPattern> parsers,
                                                              String message, IBranchLabeler branchLabeler) {
        return parsers.stream().map(parser -> parser.matchParents(message))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .map(matchResult -> matchResult.applyBranchLabelerLookup(branchLabeler));
    }

    private @Nullable String transformBranchName(@NonNull String branchName) {
        // With no transformation pattern configured, names pass through unchanged.
        if (extractedBranchNameTransformationPattern == null) {
            return branchName;
        }

        // Every match inside the name is replaced, not just the first. Replacement strings follow
        // Matcher rules, so "$1" refers to a group of the transformation pattern.
        String newBranchName = extractedBranchNameTransformationPattern.matcher(branchName)
                .replaceAll(extractedBranchNameTransformationReplacement);

        // An empty result becomes null, so Optional.map in the callers turns it into an empty
        // Optional. The transformation can therefore suppress a branch name entirely.
        if (StringUtils.isEmpty(newBranchName)) {
            return null;
        }

        return newBranchName;
    }

    private enum EParentMatch {
        FIRST_PARENT, SECOND_PARENT
    }

    /**
     * A pattern that extracts parent branch names from the capture groups of a merge message.
     */
    private static class MergeMessageBranchExtractionPattern implements Comparable<MergeMessageBranchExtractionPattern> {

        private final Pattern messagePattern;

        /**
         * Stores the order in which parent matches are potentially done. If the first parent appears later in the message
         * than the second parent, <code>[EParentMatch.SECOND_PARENT, EParentMatch.FIRST_PARENT]</code> must be
         * the order.
         */
        private final List<EParentMatch> parentMatchingOrder;

        public MergeMessageBranchExtractionPattern(String messagePattern, EParentMatch firstParentMatch, EParentMatch... potentialParentMatches) {
            // The first argument forces at least one parent per pattern. The order given must
            // follow the left-to-right order of the capture groups.
            this.parentMatchingOrder = Stream.concat(Stream.of(firstParentMatch), Arrays.stream(potentialParentMatches)).toList();

            // MULTILINE lets ^ and $ match at line boundaries, so a merge line is found even when
            // the commit message has further lines before or after it.
            this.messagePattern = Pattern.compile(messagePattern, Pattern.MULTILINE);
            // Pattern still needs to be "matched" in order to be able to retrieve the group count
            CCSMAssert.isTrue(parentMatchingOrder.size() == this.messagePattern.matcher("").groupCount(),
                    "Pattern group count must correspond to declared parents");
        }

        public Set<EParentMatch> getMatchedParents() {
            // Only membership is needed here, so the capture order is dropped.
            return new HashSet<>(parentMatchingOrder);
        }

        public Optional<UnlabeledParentMatchResult> matchParents(String mergeMessage) {
            Matcher matcher = this.messagePattern.matcher(mergeMessage);
            // find is used, not matches, so one matching line anywhere in the message is enough.
            // The first line that satisfies the pattern wins.
            if (matcher.find()) {

                Map<EParentMatch, String> parentMatches = new HashMap<>(parentMatchingOrder.size());

                for (int i = 0; i < parentMatchingOrder.size(); i++) {
                    // Capture group i+1 belongs to parentMatchingOrder[i], because group 0 is the
                    // whole match. The constructor check guarantees every group index exists.
                    parentMatches.put(parentMatchingOrder.get(i), matcher.group(i + 1).trim());
                }

                // A parent that the pattern does not capture stays empty, for example the first
                // parent under MERGE_BRANCH_PATTERN.
                return Optional.of(new UnlabeledParentMatchResult(Optional.ofNullable(parentMatches.get(EParentMatch.FIRST_PARENT)), Optional.ofNullable(parentMatches.get(EParentMatch.SECOND_PARENT))));
            }

            return Optional.empty();
        }

        private int getNumberOfMatches() {
            return parentMatchingOrder.size();
        }

        /**
         * Sorts the patterns based on number of parent matches in descending order (bigger first)
         */
        @Override
        public int compareTo(MergeMessageParser.MergeMessageBranchExtractionPattern other) {
            // Arguments are swapped so that patterns with more capture groups sort first.
            // CollectionUtils.sort is expected to keep list order among patterns with equal group
            // counts, so the declared order decides ties.
            return Integer.compare(other.getNumberOfMatches(), getNumberOfMatches());
        }
    }

    /**
     * Holds branch names after the labeler lookup but before transformation.
     */
    private record ParentMatchResult(Optional<String> firstParent, Optional<String> secondParent) {
    }

    /**
     * Like {@link ParentMatchResult} but stores the unlabeled branch name.
     */
    private record UnlabeledParentMatchResult(Optional<String> firstParent, Optional<String> secondParent) {

        /**
         * Looks up each present name separately, so an empty side is never passed to the labeler.
         */
        public ParentMatchResult applyBranchLabelerLookup(IBranchLabeler branchLabeler) {
            return new ParentMatchResult(this.firstParent.map(branchLabeler::lookupBranchName), this.secondParent.map(branchLabeler::lookupBranchName));
        }
    }
}
