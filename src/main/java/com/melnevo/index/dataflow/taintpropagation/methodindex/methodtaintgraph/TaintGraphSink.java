package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A sink: a statement where tainted data does harm (e.g. dynamic SQL). It is identified by the
 * variable that reaches it and the offset of the statement's first token.
 */
public class TaintGraphSink extends TaintGraphReferenceBase {

	/** Serial ID. */
	private static final long serialVersionUID = 1L;

	/** The description of the danger. */
	private final String description;

	/** The kind of sink. */
	private final ETaintSinkType sinkType;

	/** Constructor. */
	public TaintGraphSink(IToken firstToken, TextRegionLocation location, String variableName, String description,
			ETaintSinkType sinkType, String methodIdentifier) {
		this(variableName, String.valueOf(firstToken.getOffset()), location, description, sinkType, methodIdentifier);
	}

	/** Constructor. */
	private TaintGraphSink(String variableName, String ssa, TextRegionLocation location, String description,
			ETaintSinkType sinkType, String methodIdentifier) {
		super(variableName, ssa, location, methodIdentifier);
		this.description = description;
		this.sinkType = sinkType;
	}

	/** Returns the description of the danger. */
	public String getDescription() {
		return description;
	}

	/** Returns the kind of sink. */
	public ETaintSinkType getSinkType() {
		return sinkType;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return EReferenceType.SINK;
	}

	/** A sink is bound to its statement, so the copy only takes the new location if one is given. */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSsa, TextRegionLocation newLocation) {
		TextRegionLocation location = newLocation;
		if (location == null) {
			location = getLocation();
		}
		return new TaintGraphSink(getReferenceName(), newSsa, location, description, sinkType, getMethodIdentifier());
	}
}
