package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@link TestDetails} of a test together with the id of the cluster the test belongs to. Tests of
 * one cluster are prioritized together.
 */
public class ClusteredTestDetails extends TestDetails {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property of {@link #clusterId}. */
	private static final String CLUSTER_ID_PROPERTY = "clusterId";

	/** The id of the cluster the test belongs to. */
	@JsonProperty(CLUSTER_ID_PROPERTY)
	public final String clusterId;

	/** Constructor. */
	@JsonCreator
	public ClusteredTestDetails(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("sourcePath") @Nullable String sourcePath, @JsonProperty("content") @Nullable String content,
			@JsonProperty(CLUSTER_ID_PROPERTY) String clusterId) {
		super(uniformPath, sourcePath, content);
		this.clusterId = clusterId;
	}
}
