package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.json.JSONObject;

/**
 * A descriptor identifying a specific commit by branch name and timestamp.
 */
public class CommitDescriptor implements Serializable, Comparable<CommitDescriptor> {

	/** Default serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * The name of the main branch.
	 */
	public static final String MAIN_BRANCH_NAME = "main";

	/**
	 * {@link Comparator} for {@link CommitDescriptor}s that compares by the
	 * descriptors' timestamps. If {@code null} is encountered, it is sorted
	 * before any other descriptor.
	 */
	public static final Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = Comparator
			.nullsFirst(Comparator.comparingLong(CommitDescriptor::getTimestamp));

	/** The name of the branch. */
	@JsonProperty("branchName")
	private final String branchName;

	/**
	 * The timestamp associated with the commit in milliseconds since the
	 * standard base time known as "the epoch", namely January 1, 1970, 00:00:00
	 * GMT.
	 */
	@JsonProperty("timestamp")
	private final long timestamp;

	/**
	 * Creates a {@link CommitDescriptor} for a particular branch and a
	 * timestamp of the commit.
	 */
	@JsonCreator
	public CommitDescriptor(@JsonProperty("branchName") String branchName, @JsonProperty("timestamp") long timestamp) {
		// The branch name must not be null, because equals and hashCode dereference it without a
		// check.
		CCSMAssert.isNotNull(branchName);
		// Negative timestamps are rejected; zero is the placeholder of descriptors that carry no commit (hints-only
		// descriptors), which JobDescriptor.isInvalidTimestamp treats as invalid.
		CCSMAssert.isTrue(timestamp >= 0, "Timestamp must not be negative!");

		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/**
	 * Creates a {@link CommitDescriptor} for the main branch and a timestamp of the commit.
	 */
	public CommitDescriptor(long timestamp) {
		this(MAIN_BRANCH_NAME, timestamp);
	}

	/**
	 * Returns a descriptor for the latest commit on the given branch, i.e. the
	 * branch's head, marked by the timestamp {@link Long#MAX_VALUE}.
	 */
	public static CommitDescriptor latestOnBranch(String branchName) {
		return new CommitDescriptor(branchName, Long.MAX_VALUE);
	}

	/**
	 * Returns the form in which services take a commit as parameter:
	 * {@code branch:timestamp}, with {@code HEAD} for the latest commit on the
	 * branch (see {@link UnresolvedCommitDescriptor}).
	 */
	public String toServiceCallFormat() {
		if (timestamp == Long.MAX_VALUE) {
			return branchName + ":HEAD";
		}
		return branchName + ":" + timestamp;
	}

	/**
	 * Returns the {@link #toServiceCallFormat() service call format}, URL-encoded for use as the value of a query
	 * parameter.
	 */
	public String toEncodedQueryParam() {
		return URLEncoder.encode(toServiceCallFormat(), StandardCharsets.UTF_8);
	}

	/** Returns whether this descriptor denotes the latest commit (head) of its branch (see {@link #latestOnBranch}). */
	public boolean isHeadCommit() {
		return timestamp == Long.MAX_VALUE;
	}

	/**
	 * Returns a store key for this commit: the 8 bytes of the timestamp followed by the UTF-8 bytes of the branch
	 * name. Keys of commits thus sort by timestamp first (see {@link #fromTimestampBranchKey(byte[])}).
	 */
	public byte[] toTimestampBranchKey() {
		byte[] branchBytes = branchName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(Long.BYTES + branchBytes.length).putLong(timestamp).put(branchBytes).array();
	}

	/** Returns the commit of a key created by {@link #toTimestampBranchKey()}. */
	public static CommitDescriptor fromTimestampBranchKey(byte[] key) {
		ByteBuffer buffer = ByteBuffer.wrap(key);
		long timestamp = buffer.getLong();
		String branchName = new String(key, Long.BYTES, key.length - Long.BYTES, StandardCharsets.UTF_8);
		return new CommitDescriptor(branchName, timestamp);
	}

	/**
	 * Returns a store key for this commit: the UTF-8 bytes of the branch name, a zero byte and the timestamp as 16
	 * hexadecimal digits. Keys of one branch thus sort by timestamp, and the key contains no 0xFF byte (see
	 * {@link #fromBranchTimestampKey(byte[])}).
	 */
	public byte[] toBranchTimestampKey() {
		byte[] branchBytes = branchName.getBytes(StandardCharsets.UTF_8);
		byte[] timestampBytes = String.format("%016x", timestamp).getBytes(StandardCharsets.US_ASCII);
		return ByteBuffer.allocate(branchBytes.length + 1 + timestampBytes.length).put(branchBytes).put((byte) 0)
				.put(timestampBytes).array();
	}

	/** Returns a descriptor on the same branch whose timestamp is one larger than this one's. */
	public CommitDescriptor cloneWithIncrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp + 1);
	}

	/** Returns the commit of a key created by {@link #toBranchTimestampKey()}. */
	public static CommitDescriptor fromBranchTimestampKey(byte[] key) {
		int timestampStart = key.length - 16;
		String branchName = new String(key, 0, timestampStart - 1, StandardCharsets.UTF_8);
		long timestamp = Long.parseUnsignedLong(new String(key, timestampStart, 16, StandardCharsets.US_ASCII), 16);
		return new CommitDescriptor(branchName, timestamp);
	}

	/** Parses the representation {@code branch@timestamp} returned by {@link #toString()}. */
	public static CommitDescriptor fromStringRepresentation(String representation) {
		int separatorIndex = representation.lastIndexOf('@');
		CCSMAssert.isTrue(separatorIndex >= 0, "Not a commit representation: " + representation);
		return new CommitDescriptor(representation.substring(0, separatorIndex),
				Long.parseLong(representation.substring(separatorIndex + 1)));
	}

	/** Returns a descriptor for the commit with the given timestamp on the main branch of an unbranched project. */
	public static CommitDescriptor createUnbranchedDescriptor(long timestamp) {
		return new CommitDescriptor(MAIN_BRANCH_NAME, timestamp);
	}

	/**
	 * Returns the name of the branch.
	 */
	public String getBranchName() {
		return branchName;
	}

	/**
	 * Returns the timestamp associated with the commit in milliseconds
	 * since the standard base time known as "the epoch", namely January 1, 1970,
	 * 00:00:00 GMT.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CommitDescriptor) {
			CommitDescriptor other = (CommitDescriptor) obj;
			// Two descriptors are equal only when both the branch and the timestamp match. The
			// same timestamp on different branches gives different commits.
			return other.timestamp == timestamp && other.branchName.equals(branchName);
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// The hash combines the same two fields that equals compares, which keeps hashCode
		// consistent with equals.
		return branchName.hashCode() ^ Long.hashCode(timestamp);
	}

	/**
	 * Orders by timestamp; descriptors with equal timestamps are ordered by
	 * branch name, so the order is consistent with {@link #equals(Object)}.
	 */
	@Override
	public int compareTo(CommitDescriptor other) {
		int result = Long.compare(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		return branchName.compareTo(other.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return branchName + '@' + timestamp;
	}

	/** Returns a descriptor on the same branch whose timestamp is one smaller than this one's. */
	public CommitDescriptor cloneWithDecrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp - 1);
	}

	/** Returns this commit as JSON object, e.g. {"branchName":"main","timestamp":1234}. */
	public String toJson() {
		return "{\"branchName\":" + JSONObject.quote(branchName) + ",\"timestamp\":" + timestamp + "}";
	}

	/** Parses a commit from the JSON form written by {@link #toJson()}. */
	public static CommitDescriptor fromJson(String json) throws JsonSerializationException {
		return JsonUtils.deserializeFromJson(json, CommitDescriptor.class);
	}
}
