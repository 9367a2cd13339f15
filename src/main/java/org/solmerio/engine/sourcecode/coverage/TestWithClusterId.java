package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/** DTO used for flattening clusters of tests. */
public class TestWithClusterId implements Comparable<TestWithClusterId> {
	private static final String TEST_NAME_PROPERTY = "testName";
	private static final String TYPE_PROPERTY = "type";
	private static final String CLUSTER_ID_PROPERTY = "clusterId";
	protected static final String HASH_PROPERTY = "hash";
	protected static final String PARTITION_PROPERTY = "partition";

	/**
	 * Each JSON key is a shared constant, so the fields and the creator parameters always use the
	 * same name.
	 */
	@JsonProperty(TEST_NAME_PROPERTY)
	public final String testName;

	@JsonProperty(TYPE_PROPERTY)
	public final @Nullable EType type;

	@JsonProperty(HASH_PROPERTY)
	private final @Nullable String hash;

	@JsonProperty(PARTITION_PROPERTY)
	private final String partition;

	@JsonProperty(CLUSTER_ID_PROPERTY)
	public final String clusterId;

	@JsonCreator
	public TestWithClusterId(@JsonProperty(TEST_NAME_PROPERTY) String testName,
			@JsonProperty(TYPE_PROPERTY) @Nullable EType type, @JsonProperty(HASH_PROPERTY) @Nullable String hash,
			@JsonProperty(PARTITION_PROPERTY) String partition,
			@JsonProperty(CLUSTER_ID_PROPERTY) String clusterId) {
		this.testName = testName;
		this.type = type;
		this.hash = hash;
		this.partition = partition;
		this.clusterId = clusterId;
	}

	@Override
	public int compareTo(TestWithClusterId clusterTest) {
		// Orders by test name only; type, hash, partition and cluster ID are ignored, so different
		// entries can compare as equal.
		return this.testName.compareTo(clusterTest.testName);
	}

	/** Returns the uniform path of the test as a string. */
	public String getUniformPath() {
		return toUniformPath().toString();
	}

	/**
	 * Converts to a {@link UniformPath}, as execution unit path or as test execution
	 * path depending on the type.
	 */
	public UniformPath toUniformPath() {
		// A null type, like any type other than EXECUTION_UNIT, produces a test execution path.
		if (type == EType.EXECUTION_UNIT) {
			return TestUniformPathUtils.convertToExecutionUnitUniformPath(testName);
		}
		return TestUniformPathUtils.escapeAndConvertToTestExecutionUniformPath(testName);
	}

	@Override
	public String toString() {
		// Returns the raw test name, not the uniform path.
		return testName;
	}

	/** Returns the hash of the test. */
	public @Nullable String getHash() {
		return hash;
	}

	/** Returns partition the test belongs to. */
	public String getPartition() {
		return partition;
	}

}
