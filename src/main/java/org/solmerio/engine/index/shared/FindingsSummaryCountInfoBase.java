package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** Holds the information about total counts. */
public abstract class FindingsSummaryCountInfoBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The number of findings. */
	@JsonProperty("count")
	protected int count = 0;

	/** The number of red findings. */
	@JsonProperty("countRed")
	protected int countRed = 0;

	/** Returns {@link #count}. */
	public int getCount() {
		// Set by subclass constructors or, for categories, summed from added groups; zero until
		// then.
		return count;
	}

	/** Returns {@link #countRed}. */
	public int getCountRed() {
		return countRed;
	}
}
