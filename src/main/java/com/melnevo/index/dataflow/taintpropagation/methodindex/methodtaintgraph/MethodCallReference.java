package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Objects;

/** A call of a method at a call site (given by the calling method and a call site index). */
public class MethodCallReference implements Serializable {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/** The name of the called method as written at the call. */
	private final String calledMethodName;

	/** The identifier of the calling method. */
	private final String callerMethodIdentifier;

	/** Identifies the call site within the calling method (e.g. the id of its node). */
	private final String callSite;

	/** Constructor. */
	public MethodCallReference(String calledMethodName, String callerMethodIdentifier, String callSite) {
		this.calledMethodName = calledMethodName;
		this.callerMethodIdentifier = callerMethodIdentifier;
		this.callSite = callSite;
	}

	/** Returns the name of the called method as written at the call. */
	public String getCalledMethodName() {
		return calledMethodName;
	}

	/** Returns the identifier of the calling method. */
	public String getCallerMethodIdentifier() {
		return callerMethodIdentifier;
	}

	/** Returns the call site within the calling method. */
	public String getCallSite() {
		return callSite;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MethodCallReference)) {
			return false;
		}
		MethodCallReference call = (MethodCallReference) other;
		return calledMethodName.equals(call.calledMethodName)
				&& callerMethodIdentifier.equals(call.callerMethodIdentifier) && callSite.equals(call.callSite);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(calledMethodName, callerMethodIdentifier, callSite);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return calledMethodName + "@" + callSite;
	}
}
