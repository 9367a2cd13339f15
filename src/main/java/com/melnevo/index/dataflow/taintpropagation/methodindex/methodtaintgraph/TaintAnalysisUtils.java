package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods of the taint analysis: method identifiers and finding locations. */
public final class TaintAnalysisUtils {

	/** Separates the uniform path from the method name in a method identifier. */
	private static final char METHOD_IDENTIFIER_SEPARATOR = '#';

	/** Name of the system property that switches on detailed logging of the taint analysis. */
	private static final String DETAILED_LOGGING_PROPERTY = "TaintAnalysis.DETAILED_LOGGING";

	/** Not instantiable. */
	private TaintAnalysisUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the sinks of a statement path: the elements that are no predecessor of any other
	 * element, i.e. where the tainted data ends.
	 */
	public static List<StatementPathElement> getSinks(List<StatementPathElement> statementPath) {
		Set<Integer> predecessors = new HashSet<>();
		for (StatementPathElement element : statementPath) {
			predecessors.addAll(element.getPredecessorPathElements());
		}
		List<StatementPathElement> sinks = new ArrayList<>();
		for (int i = 0; i < statementPath.size(); i++) {
			if (!predecessors.contains(i)) {
				sinks.add(statementPath.get(i));
			}
		}
		return sinks;
	}

	/** Builds the identifier of a method: its uniform path and name, separated by '#'. */
	public static String buildMethodIdentifier(String uniformPath, String methodName) {
		return uniformPath + METHOD_IDENTIFIER_SEPARATOR + methodName;
	}

	/** Returns the uniform path of a method identifier (the whole identifier if it has no separator). */
	public static String getUniformPathFromMethodIdentifier(String methodIdentifier) {
		int separator = methodIdentifier.indexOf(METHOD_IDENTIFIER_SEPARATOR);
		if (separator < 0) {
			return methodIdentifier;
		}
		return methodIdentifier.substring(0, separator);
	}

	/**
	 * Returns whether the reference holds the value of a field: a field, or a value returned by a call
	 * (which may come from a field of the called code).
	 */
	public static boolean isFieldOrReturnValueForField(TaintGraphReferenceBase reference) {
		return reference.getType() == TaintGraphReferenceBase.EReferenceType.FIELD
				|| reference.getType() == TaintGraphReferenceBase.EReferenceType.METHOD_CALL_RETURN;
	}

	/** Returns whether detailed logging of the taint analysis is switched on (by a system property). */
	public static boolean detailedTaintAnalysisLoggingEnabled() {
		return Boolean.getBoolean(DETAILED_LOGGING_PROPERTY);
	}

	/**
	 * Creates the location of the region of the (non-empty) tokens in the raw text of the element. The
	 * token offsets are in the filtered text; the transformer maps them to the raw text.
	 */
	public static TextRegionLocation createLocationForTokens(List<IToken> tokens, TokenElementInfo element,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		CCSMAssert.isFalse(tokens.isEmpty(), "Cannot create a location for empty tokens");
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(tokens.get(0).getOffset());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(CollectionUtils.getLast(tokens).getEndOffset());
		String uniformPath = element.getUniformPath();
		return new TextRegionLocation(uniformPath, uniformPath, rawStartOffset, rawEndOffset,
				rawLineOffsetConverter.getLine(rawStartOffset), rawLineOffsetConverter.getLine(rawEndOffset));
	}
}
