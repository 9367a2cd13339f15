package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A reference to a field or program-global variable. Its name is qualified by the uniform path of
 * the file that declares it, so that the fields of different programs differ.
 */
public class TaintGraphField extends TaintGraphReferenceBase {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the declaring file. */
	private final String uniformPath;

	/** The name of the field without qualification. */
	private final String simpleFieldName;

	/** Constructor. */
	public TaintGraphField(String uniformPath, String simpleFieldName, TextRegionLocation location, String ssa,
			String methodIdentifier) {
		super(uniformPath + "." + simpleFieldName, ssa, location, methodIdentifier);
		this.uniformPath = uniformPath;
		this.simpleFieldName = simpleFieldName;
	}

	/** Returns the name of the field without qualification. */
	public String getSimpleFieldName() {
		return simpleFieldName;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return EReferenceType.FIELD;
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSsa, TextRegionLocation newLocation) {
		return new TaintGraphField(uniformPath, simpleFieldName, newLocation, newSsa, getMethodIdentifier());
	}
}
