package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A source: a statement that brings tainted (outside) data into the program, e.g. user input. */
public class TaintGraphSource extends TaintGraphReferenceBase {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/** The description of the source. */
	private final String description;

	/** Constructor. */
	public TaintGraphSource(String variableName, String ssa, TextRegionLocation location, String description,
			String methodIdentifier) {
		super(variableName, ssa, location, methodIdentifier);
		this.description = description;
	}

	/** Returns the description of the source. */
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return EReferenceType.SOURCE;
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSsa, TextRegionLocation newLocation) {
		return new TaintGraphSource(getReferenceName(), newSsa, newLocation, description, getMethodIdentifier());
	}
}
