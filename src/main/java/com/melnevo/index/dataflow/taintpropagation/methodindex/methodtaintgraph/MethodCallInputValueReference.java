package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** The value passed to a parameter of a called method at a call. */
public class MethodCallInputValueReference extends TaintGraphReferenceBase {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/** The call. */
	private final MethodCallReference methodCallReference;

	/** Constructor; the reference name is the name of the called method's parameter. */
	public MethodCallInputValueReference(MethodCallReference methodCallReference, String parameterName,
			TextRegionLocation location) {
		super(parameterName, methodCallReference.getCallSite(), location,
				methodCallReference.getCallerMethodIdentifier());
		this.methodCallReference = methodCallReference;
	}

	/** Returns the call. */
	public MethodCallReference getMethodCallReference() {
		return methodCallReference;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return EReferenceType.METHOD_CALL_INPUT;
	}

	/** A value passed at a call belongs to the call, so the copy keeps it and only takes a new location. */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSsa, TextRegionLocation newLocation) {
		return new MethodCallInputValueReference(methodCallReference, getReferenceName(), newLocation);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return super.equals(other)
				&& methodCallReference.equals(((MethodCallInputValueReference) other).methodCallReference);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * super.hashCode() + methodCallReference.hashCode();
	}
}
