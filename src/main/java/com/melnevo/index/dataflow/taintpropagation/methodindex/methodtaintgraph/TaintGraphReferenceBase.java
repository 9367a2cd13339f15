package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A node of a method taint graph: something that holds a value in a method (a variable in a single
 * static assignment form, a parameter, a field, a source or sink of tainted data, a value passed to
 * or returned by a call). Two references are equal if they have the same kind, name, SSA index and
 * method; the location is not compared.
 */
public abstract class TaintGraphReferenceBase implements Serializable {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/** The kinds of references. */
	public enum EReferenceType {
		/** A local variable. */
		LOCAL,
		/** A parameter of the method. */
		PARAMETER,
		/** A field (or program-global variable). */
		FIELD,
		/** A source of tainted data. */
		SOURCE,
		/** A sink of tainted data. */
		SINK,
		/** A value passed to a called method. */
		METHOD_CALL_INPUT,
		/** A value returned from a called method. */
		METHOD_CALL_RETURN
	}

	/** The name. */
	private final String referenceName;

	/** The index of the single static assignment this reference stands for. */
	private final String ssa;

	/** The location of the code that created the reference, or null. */
	private final TextRegionLocation location;

	/** The identifier of the method the reference belongs to. */
	private final String methodIdentifier;

	/** Constructor. */
	protected TaintGraphReferenceBase(String referenceName, String ssa, TextRegionLocation location,
			String methodIdentifier) {
		this.referenceName = referenceName;
		this.ssa = ssa;
		this.location = location;
		this.methodIdentifier = methodIdentifier;
	}

	/** Returns the kind of the reference. */
	public abstract EReferenceType getType();

	/** Returns a copy of this reference for another single static assignment. */
	public abstract TaintGraphReferenceBase cloneWithNewSSA(String newSsa, TextRegionLocation newLocation);

	/** Returns the name. */
	public String getReferenceName() {
		return referenceName;
	}

	/** Returns the index of the single static assignment. */
	public String getSsa() {
		return ssa;
	}

	/** Returns the location of the code that created the reference, or null. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** Returns the identifier of the method the reference belongs to. */
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		TaintGraphReferenceBase reference = (TaintGraphReferenceBase) other;
		return getType() == reference.getType() && Objects.equals(referenceName, reference.referenceName)
				&& Objects.equals(ssa, reference.ssa) && Objects.equals(methodIdentifier, reference.methodIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(getType(), referenceName, ssa, methodIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getType() + ":" + referenceName + "@" + ssa;
	}
}
