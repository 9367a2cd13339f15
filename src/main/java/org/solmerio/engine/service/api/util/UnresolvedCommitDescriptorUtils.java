/*
 * Turns a commit parameter string into a commit descriptor in two stages. parseCommit validates
 * the text with a regex and yields a branch, a timestamp and a parent count, none of them resolved
 * yet. resolve then fills in the default branch and walks back along first parents. The
 * default-branch lookup and the parent walk each obtain their own CommitDescriptorIndex from the
 * factory. Malformed input becomes a 400 through BadRequestException, storage failures propagate
 * as StorageException, and parseAndResolveCommit chains both stages.
 */
package org.solmerio.engine.service.api.util;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Utilities to convert service-API specific parameters for timestamps
 * to a {@link CommitDescriptor}.
 */
public class UnresolvedCommitDescriptorUtils {
    /**
     * Group 1 is an optional branch ending at the last colon (greedy), group 2 is HEAD or digits,
     * and group 3 is an optional parent count after p. Example: "main:1500p2" gives branch main,
     * timestamp 1500 and parent 2; "feature:x:HEAD" gives branch "feature:x".
     */
    private static final Pattern SERVICE_COMMIT_PATTERN = Pattern.compile("(?:(.+):)?(HEAD|\\d+)(?:p(\\d+))?");

    /**
     * Parse a human readable commit description in the form <code>$branch:$timestamp$p$parent</code>
     */
    public static UnresolvedCommitDescriptor parseCommit(String commitString) throws BadRequestException {
        if (commitString == null) {
            // A missing parameter gives a null branch and Long.MAX_VALUE, the same values as a
            // bare "HEAD".
            return new UnresolvedCommitDescriptor(null, Long.MAX_VALUE);
        }

        Matcher matcher = SERVICE_COMMIT_PATTERN.matcher(commitString);
        // matches requires the whole string to fit, so inputs like "-5" or "HEADp" are rejected.
        if (!matcher.matches()) {
            throw new BadRequestException(
                    "Invalid timestamp format: " + commitString + " (expecting " + SERVICE_COMMIT_PATTERN.pattern()
                            + ")");
        }

        // This is null without a branch prefix; resolve later substitutes the default branch.
        String branchName = matcher.group(1);
        return new UnresolvedCommitDescriptor(branchName, parseTimestamp(commitString, matcher),
                parseParentIndex(matcher));
    }

    private static long parseTimestamp(String commitString, Matcher matcher) {
        if ("HEAD".equals(matcher.group(2))) {
            // HEAD becomes Long.MAX_VALUE, the same value used for an absent commit string.
            return Long.MAX_VALUE;
        }

        try {
            long timestamp = Long.parseLong(matcher.group(2));
            // Only digits reach here, so the only rejected value is zero, e.g. "0" or "000".
            if (timestamp <= 0) {
                throw new BadRequestException("Timestamp must be positive: " + commitString);
            }
            return timestamp;
        } catch (NumberFormatException e) {
            // This occurs when the digits exceed the long range, e.g. a 20-digit timestamp.
            throw new BadRequestException("Invalid timestamp: " + commitString);
        }
    }

    private static int parseParentIndex(Matcher matcher) {
        // Without a p suffix the parent count is 0, meaning no parent steps.
        return Optional.ofNullable(matcher.group(3)).map(Integer::parseInt).orElse(0);
    }

    /**
     * Resolves the commit, using the default branch if none is given and following at most 1000 first parents
     * as requested by the parent index.
     */
    public static CommitDescriptor resolve(
            UnresolvedCommitDescriptor unresolvedCommitDescriptor,
            IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory
    ) throws StorageException {
        String branchName = unresolvedCommitDescriptor.getBranchName();
        if (branchName == null) {
            branchName = getDefaultBranchName(commitDescriptorIndexFactory);
        }

        long timestamp = unresolvedCommitDescriptor.getTimestamp();
        // Before any parent steps, the result is just the branch and the parsed timestamp.
        CommitDescriptor commit = new CommitDescriptor(branchName, timestamp);

        int parentIndex = unresolvedCommitDescriptor.getParentIndex();
        if (parentIndex > 0) {
            // The index is created only when parent steps are requested, so the plain case reads
            // storage at most for the default branch.
            CommitDescriptorIndex commitDescriptorIndex = commitDescriptorIndexFactory.create();

            // The walk is capped, so "p5000" takes 1000 steps. A missing or parentless commit
            // yields timestamp 1 on its branch, and the later steps continue from there.
            for (int i = 0; i < Math.min(parentIndex, 1000); i++) {
                commit = resolveParent(commit, commitDescriptorIndex);
            }
        }

        return commit;
    }

    /**
     * @implNote This method currently only supports following the first parent of a commit. If the commit is
     *  unknown or has no parents, the first commit on the same branch (timestamp 1) is returned.
     */
    public static CommitDescriptor resolveParent(
            CommitDescriptor commit,
            CommitDescriptorIndex commitDescriptorIndex
    ) throws StorageException {
        ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(commit);
        // The fallback keeps the branch name of the commit being resolved.
        if (parentedCommit == null || parentedCommit.getParentCommits().isEmpty()) {
            return new CommitDescriptor(commit.getBranchName(), 1);
        }

        // Only the first listed parent is followed, so a merge commit always steps along that
        // parent.
        return parentedCommit.getParentCommits().get(0);
    }

    private static String getDefaultBranchName(
            IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory
    ) throws StorageException {
        // A separate index instance is created here only to read the default branch name.
        return commitDescriptorIndexFactory.create().getDefaultBranchName();
    }

    public static CommitDescriptor parseAndResolveCommit(
            String commitString,
            IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory
    ) throws StorageException {
        // BadRequestException from parsing is unchecked and escapes before any storage access.
        return resolve(parseCommit(commitString), commitDescriptorIndexFactory);
    }
}
