package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A reference to a local variable or parameter of a method. */
public class VariableTaintGraphReference extends TaintGraphReferenceBase {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/** The kind (local or parameter). */
	private final EReferenceType type;

	/** The position (1, 2, ...) of a parameter in the method's parameter list, or 0 if unknown or no parameter. */
	private final int parameterPosition;

	/** Constructor. */
	public VariableTaintGraphReference(String variableName, String ssa, EReferenceType type,
			TextRegionLocation location, String methodIdentifier) {
		this(variableName, ssa, type, location, methodIdentifier, 0);
	}

	/** Constructor with the position (1, 2, ...) of a parameter in the method's parameter list. */
	public VariableTaintGraphReference(String variableName, String ssa, EReferenceType type,
			TextRegionLocation location, String methodIdentifier, int parameterPosition) {
		super(variableName, ssa, location, methodIdentifier);
		this.type = type;
		this.parameterPosition = parameterPosition;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return type;
	}

	/** Returns the position (1, 2, ...) of a parameter in the method's parameter list, or 0 if unknown. */
	public int getParameterPosition() {
		return parameterPosition;
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSsa, TextRegionLocation newLocation) {
		return new VariableTaintGraphReference(getReferenceName(), newSsa, type, newLocation, getMethodIdentifier(),
				parameterPosition);
	}
}
