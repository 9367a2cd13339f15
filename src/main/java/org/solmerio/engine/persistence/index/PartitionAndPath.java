package org.solmerio.engine.persistence.index;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * A partition key and a unique path, together identifying a file.
 */
@IndexValueClass
public class PartitionAndPath implements Serializable, Comparable<PartitionAndPath> {

	private static final long serialVersionUID = 1L;

	/** The partition key. */
	@JsonProperty
	private final String partition;

	/** The string representation of the unique file path. See {@link #getUniformPath()} */
	@JsonProperty
	private final String uniformPath;

	/** A cached value of {@link #uniformPath}. */
	@JsonIgnore
	private transient UniformPath cachedUniformPath;

	/**
	 * Constructor used for de-serialization.
	 *
	 * @param partition See {@link #getPartition()}
	 * @param uniformPath See {@link #getUniformPath()}
	 */
	@JsonCreator
	public PartitionAndPath(@JsonProperty String partition, @JsonProperty String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/**
	 * Convenience constructor.
	 *
	 * @param partition See {@link #getPartition()}
	 * @param uniformPath See {@link #getUniformPath()}
	 */
	public PartitionAndPath(String partition, UniformPath uniformPath) {
		this(partition, uniformPath.toString());
	}

	/**
	 * Creates a new instance from the given pair of partition and uniform path.
	 */
	public PartitionAndPath(Pair<String, String> partitionAndPath) {
		this(partitionAndPath.getFirst(), partitionAndPath.getSecond());
	}

	/** Creates a new instance pointing to a coverage unit path. */
	public static PartitionAndPath forCoverageUnit(String partition, String uniformPath) {
		// Throws for paths that are not coverage unit paths, so invalid instances are never
		// created through this factory.
		TestUniformPathUtils.assertIsCoverageUnitPath(uniformPath);
		return new PartitionAndPath(partition, uniformPath);
	}

	/** Returns the partition key. */
	public String getPartition() {
		return partition;
	}

	/**
	 * Returns the unique path of the file inside the partition. This is the string version of the
	 * {@link UniformPath#isUnique() unique} {@link UniformPath} of the file.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the {@link UniformPath#isUnique() unique} {@link UniformPath} instance for the file. */
	public UniformPath toUniformPath() {
		// The lazy parse is not synchronized; concurrent callers may parse twice but get equal
		// results.
		if (cachedUniformPath == null) {
			cachedUniformPath = UniformPath.parse(uniformPath);
		}
		return cachedUniformPath;
	}

	/**
	 * Returns the hash code of the combined partition and path.
	 */
	@Override
	public int hashCode() {
		// Uses the string fields only and ignores the cached path, keeping it consistent with
		// equals.
		return Objects.hash(partition, uniformPath);
	}

	/**
	 * Instances are equal iff both partition and uniform path are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PartitionAndPath that = (PartitionAndPath) o;
		return Objects.equals(partition, that.partition) && Objects.equals(uniformPath, that.uniformPath);
	}

	@Override
	public String toString() {
		return partition + " " + uniformPath;
	}

	@Override
	public int compareTo(@NonNull PartitionAndPath other) {
		// Orders by partition first, then by path string, which matches the field order used in
		// equals.
		return Comparator.comparing(PartitionAndPath::getPartition).thenComparing(PartitionAndPath::getUniformPath)
				.compare(this, other);
	}

	/**
	 * Returns a serializer for {@link PartitionAndPath} which can be used as keys for the index.
	 */
	public static ISerializer<PartitionAndPath, byte[]> keySerializer() {
		return ISerializer.of((PartitionAndPath value) -> {
			// "#!#" separates the two parts. A partition or path that contains "#!#" fails to read
			// back, because the split then gives more than two parts.
			return StringUtils.stringToBytes(value.getPartition() + "#!#" + value.getUniformPath());
		}, (byte[] value) -> {
			String keyAsString = StringUtils.bytesToString(value);
			Preconditions.checkNotNull(keyAsString);
			String[] split = keyAsString.split("#!#");
			// An empty path also fails here, since split drops trailing empty strings: for example
			// "p#!#" gives only one part.
			Preconditions.checkState(split.length == 2);
			return new PartitionAndPath(split[0], split[1]);
		});
	}
}
