package org.solmerio.engine.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * One step of the statement path of a finding (e.g. the statements along which tainted data flows
 * from a source to a sink): its location, a description, and the indices of the preceding steps in
 * the finding's statement path.
 */
public class StatementPathElement implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The location of the statement. */
	@JsonProperty("location")
	private ElementLocation location;

	/** The description of the step. */
	@JsonProperty("description")
	private final String description;

	/** The indices (in the statement path) of the steps preceding this one. */
	@JsonProperty("predecessorPathElements")
	private final List<Integer> predecessorPathElements;

	/** Constructor. */
	@JsonCreator
	public StatementPathElement(@JsonProperty("location") ElementLocation location,
			@JsonProperty("description") String description,
			@JsonProperty("predecessorPathElements") List<Integer> predecessorPathElements) {
		this.location = location;
		this.description = description;
		this.predecessorPathElements = new ArrayList<>();
		if (predecessorPathElements != null) {
			this.predecessorPathElements.addAll(predecessorPathElements);
		}
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location (e.g. after converting lines to offsets). */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the indices of the preceding steps. */
	public List<Integer> getPredecessorPathElements() {
		return predecessorPathElements;
	}
}
