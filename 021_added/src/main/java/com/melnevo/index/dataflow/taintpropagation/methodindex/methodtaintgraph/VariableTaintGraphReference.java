package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A reference to a local variable or parameter of a method. */
public class VariableTaintGraphReference extends TaintGraphReferenceBase {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/** The kind (local or parameter). */
	private final EReferenceType type;

	/** Constructor. */
	public VariableTaintGraphReference(String variableName, String ssa, EReferenceType type,
			TextRegionLocation location, String methodIdentifier) {
		super(variableName, ssa, location, methodIdentifier);
		this.type = type;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSsa, TextRegionLocation newLocation) {
		return new VariableTaintGraphReference(getReferenceName(), newSsa, type, newLocation, getMethodIdentifier());
	}
}
