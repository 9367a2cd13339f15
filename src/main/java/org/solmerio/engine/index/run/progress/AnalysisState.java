package org.solmerio.engine.index.run.progress;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * A serializable class that holds the analysis state and the timestamp that refers to the timestamp of the commit that
 * was analyzed when the state was set.
 */

public class AnalysisState implements Serializable {

	/**
	 * Stored serialized, so incompatible field changes need a new serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("timestamp")
	private Long timestamp;

	@JsonProperty("state")
	private EAnalysisState state;

	public AnalysisState(Long timestamp, EAnalysisState state) {
		this.timestamp = timestamp;
		this.state = state;
	}

	public EAnalysisState getState() {
		return state;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		// Throws NullPointerException when state is null.
		return state.name() + " " + getTimestamp();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		AnalysisState that = (AnalysisState) o;
		// Timestamps are compared with Objects.equals because they are boxed Longs and may be
		// null.
		return Objects.equals(timestamp, that.timestamp) && state == that.state;
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, state);
	}
}
