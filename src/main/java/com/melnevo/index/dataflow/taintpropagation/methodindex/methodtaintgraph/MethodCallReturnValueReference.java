package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A value that a called method gives back at a call: its return value or the value of one of its
 * exporting or changing parameters.
 */
public class MethodCallReturnValueReference extends TaintGraphReferenceBase {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/** The call. */
	private final MethodCallReference methodCallReference;

	/** Constructor; the reference name is the name of the called method's returning parameter. */
	public MethodCallReturnValueReference(MethodCallReference methodCallReference, String parameterName,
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
		return EReferenceType.METHOD_CALL_RETURN;
	}

	/** A value returned at a call belongs to the call, so the copy keeps it and only takes a new location. */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSsa, TextRegionLocation newLocation) {
		return new MethodCallReturnValueReference(methodCallReference, getReferenceName(), newLocation);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return super.equals(other)
				&& methodCallReference.equals(((MethodCallReturnValueReference) other).methodCallReference);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * super.hashCode() + methodCallReference.hashCode();
	}
}
