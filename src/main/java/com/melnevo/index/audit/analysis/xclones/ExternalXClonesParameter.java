package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Parameter of the {@link ExternalXCloneTrigger}, given as JSON when the detection is scheduled: the files or
 * directories on the server's disk holding the code to compare the project's code with.
 */
public class ExternalXClonesParameter {

	/** The minimal clone length (in statements) used if none is given. */
	private static final int DEFAULT_MIN_CLONE_LENGTH = 10;

	/** The local files or directories (searched recursively) holding the other code. */
	@JsonProperty("paths")
	private List<String> paths = new ArrayList<>();

	/** The minimal length of reported clones in statements. */
	@JsonProperty("minCloneLength")
	private int minCloneLength = DEFAULT_MIN_CLONE_LENGTH;

	/** The token of the request that scheduled the detection; copied into the {@link ExternalXCloneStatus}. */
	@JsonProperty("triggerToken")
	private @Nullable String triggerToken;

	/** Constructor for deserialization. */
	public ExternalXClonesParameter() {
	}

	/** Constructor. */
	public ExternalXClonesParameter(List<String> paths, int minCloneLength, @Nullable String triggerToken) {
		this.paths = new ArrayList<>(paths);
		this.minCloneLength = minCloneLength;
		this.triggerToken = triggerToken;
	}

	/** Returns the local files or directories holding the other code. */
	public List<String> getPaths() {
		return paths;
	}

	/** Returns the minimal length of reported clones in statements. */
	public int getMinCloneLength() {
		return minCloneLength;
	}

	/** Returns the token of the request that scheduled the detection. */
	public @Nullable String getTriggerToken() {
		return triggerToken;
	}
}
