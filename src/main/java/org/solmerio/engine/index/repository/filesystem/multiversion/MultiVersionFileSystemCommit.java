package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Representation of a single revision, i.e. a single directory in the watched
 * base directory.
 */
public class MultiVersionFileSystemCommit implements Comparable<MultiVersionFileSystemCommit> {

	/**
	 * Regex pattern to match a single revision, having grouped branch name and
	 * timestamp parts.
	 */
	private static final Pattern SINGLE_REVISION_PATTERN = Pattern.compile("(?:([-a-zA-Z0-9#]+)[_:])?(\\d+)");

	/** Regex pattern to match directory names. */
	private static final Pattern REVISION_DIRECTORY_PATTERN = Pattern
			.compile(SINGLE_REVISION_PATTERN.toString() + "(_" + SINGLE_REVISION_PATTERN + ")*");

	/** Directory name in the watched directory */
	private final String directoryName;

	/** Branch name of this revision. */
	private final String branchName;

	/** Timestamp of this revision. */
	private final long timestamp;

	/** Additional parent revisions of this revision. */
	private final PairList<String, Long> additionalParentCommits = new PairList<>();

	/** Constructor. */
	public MultiVersionFileSystemCommit(String directoryName, String defaultBranchName) throws RepositoryException {
		this.directoryName = directoryName;

		// The whole name must match, so names with stray text such as "release-1" or "12a" are
		// rejected before any part is parsed.
		if (!REVISION_DIRECTORY_PATTERN.matcher(directoryName).matches()) {
			throw new RepositoryException("Invalid revision directory: " + directoryName + "! Must match "
					+ REVISION_DIRECTORY_PATTERN.pattern());
		}

		// find() walks the same name segment by segment; "main_100_dev_50" yields main:100 first
		// and dev:50 as an additional parent.
		Matcher matcher = SINGLE_REVISION_PATTERN.matcher(directoryName);

		// This is safe to do, since matching REVISION_DIRECTORY_PATTERN
		// guarantees that this pattern will match at least once
		matcher.find();
		branchName = extractBranchName(matcher, defaultBranchName);
		timestamp = extractTimestamp(matcher);

		// Every segment after the first is an additional parent, in directory-name order;
		// getPredecessorCommit relies on the first one.
		while (matcher.find()) {
			additionalParentCommits.add(extractBranchName(matcher, defaultBranchName), extractTimestamp(matcher));
		}
	}

	/** Common logic for extracting the branch name from revision names. */
	private static String extractBranchName(Matcher matcher, String defaultBranchName) {
		String branchPart = matcher.group(1);
		// A segment given only as digits, like "100", takes the default branch.
		if (branchPart == null) {
			return defaultBranchName;
		}
		return branchPart;
	}

	/** Common logic for extracting the timestamp from revision names. */
	private static Long extractTimestamp(Matcher matcher) {
		// The pattern only guarantees digits, so a number beyond the long range makes parseLong
		// throw NumberFormatException.
		return Long.parseLong(matcher.group(2));
	}

	/** @see #directoryName */
	public String getDirectoryName() {
		return directoryName;
	}

	/** @see #branchName */
	public String getBranchName() {
		return branchName;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #additionalParentCommits */
	public PairList<String, Long> getAdditionalParentCommits() {
		return additionalParentCommits;
	}

	/** Comparison methods based on the time stamp. */
	@Override
	public int compareTo(MultiVersionFileSystemCommit other) {
		// Only timestamps are compared, so commits on different branches with equal timestamps
		// compare as 0 while not being equal.
		return Long.compare(getTimestamp(), other.getTimestamp());
	}

	/** Returns the commit name for this revision. */
	public String toCommitName() {
		return branchName + ":" + timestamp;
	}

	/**
	 * Returns the commit name and the additional parents.
	 */
	@Override
	public String toString() {
		// The parent list is appended directly, so it is printed in PairList's own format.
		return toCommitName() + additionalParentCommits;
	}

	/**
	 * The Commit is uniquely defined by branch name and timestamp, i.e. by its
	 * commit name
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MultiVersionFileSystemCommit)) {
			return false;
		}
		MultiVersionFileSystemCommit other = (MultiVersionFileSystemCommit) obj;
		// The directory name and parents are ignored, so two directory names giving the same
		// branch and timestamp count as equal; getStoredCommit and indexOf depend on this.
		return branchName.equals(other.branchName) && timestamp == other.timestamp;
	}

	/** The Commit is uniquely defined by its commit name */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Convert to {@link CommitDescriptor}. */
	public CommitDescriptor toCommitDescriptor() {
		return new CommitDescriptor(branchName, timestamp);
	}
}
