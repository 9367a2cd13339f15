package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A partition key and the uniform path of a test, together identifying a test whose results or coverage were uploaded
 * to that partition (the counterpart of {@link PartitionAndPath} for tests).
 */
public class PartitionAndTest implements Comparable<PartitionAndTest>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Orders by partition, then by the uniform path (as string). */
	private static final Comparator<PartitionAndTest> ORDER = Comparator.comparing(PartitionAndTest::getPartition)
			.thenComparing(PartitionAndTest::getUniformPathAsString);

	/** The partition key. */
	private final String partition;

	/** The uniform path of the test. */
	private final UniformPath uniformPath;

	/** Constructor. */
	public PartitionAndTest(String partition, UniformPath uniformPath) {
		this.partition = Objects.requireNonNull(partition, "partition");
		this.uniformPath = Objects.requireNonNull(uniformPath, "uniformPath");
	}

	/** Constructor taking the uniform path of the test as string. */
	public PartitionAndTest(String partition, String uniformPath) {
		this(partition, UniformPath.parse(uniformPath));
	}

	/** Returns the partition key. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path of the test. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform path of the test as string. */
	public String getUniformPathAsString() {
		return uniformPath.toString();
	}

	/** Instances are equal iff partition and uniform path are equal. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PartitionAndTest other)) {
			return false;
		}
		return partition.equals(other.partition) && uniformPath.equals(other.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return partition + " " + uniformPath;
	}

	/** Orders by partition, then by uniform path. */
	@Override
	public int compareTo(PartitionAndTest other) {
		return ORDER.compare(this, other);
	}
}
