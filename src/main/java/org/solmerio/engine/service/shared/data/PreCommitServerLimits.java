package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Objects;

/**
 * The limits the pre-commit server allows during uploads in seconds, in bytes, and
 * count
 */
public final class PreCommitServerLimits implements Serializable {

	/** Needed to preserve names of fields in json string */
	private static final String TIME_LIMIT_IN_SECONDS_PROPERTY = "timeLimitInSeconds";

	/** Needed to preserve names of fields in json string */
	private static final String FILE_SIZE_LIMIT_IN_BYTES_PROPERTY = "fileSizeLimitInBytes";

	/** Needed to preserve names of fields in json string */
	private static final String FILE_COUNT_LIMIT_PROPERTY = "fileCountLimit";

	/** Serial version ID */
	private static final long serialVersionUID = 1L;

	/**
	 * The time limit imposed by the server on one upload.
	 */
	@JsonProperty(TIME_LIMIT_IN_SECONDS_PROPERTY)
	private final int timeLimitInSeconds;

	/**
	 * The limit in size of one file in byte
	 */
	@JsonProperty(FILE_SIZE_LIMIT_IN_BYTES_PROPERTY)
	private final long fileSizeLimitInBytes;

	/**
	 * The limit in maximum number of files in one file upload
	 */
	@JsonProperty(FILE_COUNT_LIMIT_PROPERTY)
	private final int fileCountLimit;

	/** Constructor */
	@JsonCreator
	public PreCommitServerLimits(@JsonProperty(FILE_COUNT_LIMIT_PROPERTY) int fileCountLimit,
			@JsonProperty(FILE_SIZE_LIMIT_IN_BYTES_PROPERTY) long fileSizeLimitInBytes,
			@JsonProperty(TIME_LIMIT_IN_SECONDS_PROPERTY) int timeLimitInSeconds) {
		// The constructor takes the arguments in count, size, time order, the reverse of the field
		// declarations; positional callers must follow this order.
		this.fileCountLimit = fileCountLimit;
		this.fileSizeLimitInBytes = fileSizeLimitInBytes;
		this.timeLimitInSeconds = timeLimitInSeconds;
	}

	/**
	 * Seconds allowed for one upload.
	 */
	public int getTimeLimitInSeconds() {
		return timeLimitInSeconds;
	}

	/**
	 * Bytes allowed for one file; stored as a long so limits beyond the int range fit.
	 */
	public long getFileSizeLimitInBytes() {
		return fileSizeLimitInBytes;
	}

	/**
	 * Maximum number of files in one upload.
	 */
	public int getFileCountLimit() {
		return fileCountLimit;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Exact class comparison is used; the class is final, so no subclass can break symmetry.
		if (o == null || getClass() != o.getClass()) return false;
		PreCommitServerLimits that = (PreCommitServerLimits) o;
		// The primitives are boxed for Objects.equals, which here means plain value equality.
		return Objects.equals(timeLimitInSeconds, that.timeLimitInSeconds) &&
				Objects.equals(fileSizeLimitInBytes, that.fileSizeLimitInBytes) &&
				Objects.equals(fileCountLimit, that.fileCountLimit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(timeLimitInSeconds, fileSizeLimitInBytes, fileCountLimit);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
