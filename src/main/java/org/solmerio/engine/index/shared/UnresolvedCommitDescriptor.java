package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A commit descriptor that has not yet been resolved and as such can describe an internally undefined time span.
 */
@IndexValueClass
public final class UnresolvedCommitDescriptor implements Serializable {

	/**
	 * The named group takes everything up to the last colon, so branch names with '/', '-' or '.'
	 * are accepted by getInstance. Atomic "HEAD" or digits only, so negative timestamps
	 * cannot be parsed back.
	 */
	private static final Pattern COMMIT_DESCRIPTOR_STRING_PATTERN = Pattern
			.compile("^((?<branchName>^.+):)?(?<timestamp>(?>HEAD)|\\d+)(p(?<parent>\\d+))?$");

	private static final long serialVersionUID = 1L;

	/** Provides a detailed description for using commits as parameter value. */
	public static final String UNRESOLVE_COMMIT_PARAMETER_DESCRIPTOR = " This parameter can be used to pass a timestamp"
			+ " giving the time (in milliseconds since 1970) for which the data should be provided or "
			+ "\"HEAD\" to refer to the most recent commit."
			+ " This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch)."
			+ " You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp."
			+ " p2 would resolve to the parent of the immediate parent and so on."
			+ " In merge commits, the parent resolution considers only the first parent."
			+ " A parameter value that uses all features would be \"master:1601637680000p1\"";

	/** Branch name is optional. The default branch will be used if absent. */
	private final String branchName;

	/** Timestamp to which we are referring or {@link Long#MAX_VALUE} for HEAD / "now". */
	private final long timestamp;

	/**
	 * We may refer to a parent of the commit that is identified by the timestamp. A value of 0 means that the commit
	 * referred to by the timestamp is used. The value is always positive or zero.
	 */
	private final int parentIndex;

	/** Creates a descriptor referring to the commit identified by the timestamp itself (no parent). */
	public UnresolvedCommitDescriptor(String branchName, long timestamp) {
		this(branchName, timestamp, 0);
	}

	/**
	 * Rejects negative parent indices. Branch and timestamp are not checked; a null branch means
	 * the default branch.
	 */
	public UnresolvedCommitDescriptor(String branchName, long timestamp, int parentIndex) {
		Preconditions.checkArgument(parentIndex >= 0, "Parent index %d must be positive!", parentIndex);
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.parentIndex = parentIndex;
	}

	/** Null indicates that the default branch is to be used. */
	public @Nullable String getBranchName() {
		return branchName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getParentIndex() {
		return parentIndex;
	}

	/** Whether this uses the head commit of the default branch. */
	public boolean isDefaultAtHead() {
		// True only for the default branch at HEAD with no parent index, so "HEAD" reports true
		// and "HEADp1" reports false.
		return branchName == null && timestamp == Long.MAX_VALUE && parentIndex == 0;
	}

	@JsonValue
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		if (branchName != null) {
			result.append(branchName);
			result.append(":");
		}

		// Long.MAX_VALUE is the HEAD marker, so toString emits "HEAD" for it and getInstance maps
		// "HEAD" back, keeping the JSON form round-trippable.
		if (timestamp == Long.MAX_VALUE) {
			result.append("HEAD");
		} else {
			result.append(timestamp);
		}

		// A zero parent index is omitted, so "master:123" and "master:123p0" parse to equal
		// descriptors but only the first is produced.
		if (parentIndex > 0) {
			result.append("p").append(parentIndex);
		}
		return result.toString();
	}

	/**
	 * Tries to convert the given string into a {@link UnresolvedCommitDescriptor}.
	 * 
	 * @throws IllegalArgumentException
	 *             if the string can't be converted.
	 */
	@JsonCreator
	static @Nullable UnresolvedCommitDescriptor getInstance(String descriptorString) {
		// Jackson may pass null for a JSON null; returning null keeps the field null instead of
		// failing.
		if (descriptorString == null) {
			return null;
		}

		Matcher matcher = COMMIT_DESCRIPTOR_STRING_PATTERN.matcher(descriptorString);
		if (!matcher.matches()) {
			throw new IllegalArgumentException(
					String.format("The given string '%s' is not a valid commit descriptor", descriptorString));
		}
		String branchName = matcher.group("branchName");
		String timestampString = matcher.group("timestamp");
		String parentString = matcher.group("parent");

		long timestamp;
		if ("HEAD".equals(timestampString)) {
			timestamp = Long.MAX_VALUE;
		} else {
			// Digits only are guaranteed by the pattern, but a value past Long range throws
			// NumberFormatException, which is an IllegalArgumentException. The same holds for the
			// parent index beyond Integer range.
			timestamp = Long.parseLong(timestampString);
		}

		int parentIndex;
		if (parentString == null) {
			parentIndex = 0;
		} else {
			parentIndex = Integer.parseInt(parentString);
		}

		return new UnresolvedCommitDescriptor(branchName, timestamp, parentIndex);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		UnresolvedCommitDescriptor that = (UnresolvedCommitDescriptor) o;
		return timestamp == that.timestamp && parentIndex == that.parentIndex
				&& Objects.equals(branchName, that.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp, parentIndex);
	}

}
