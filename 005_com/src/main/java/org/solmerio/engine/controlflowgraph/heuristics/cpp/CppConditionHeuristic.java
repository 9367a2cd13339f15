/*
 * Recognizes C++ null checks in branch conditions and hands that pattern, together with the
 * INSTANCEOF token type, to the shared C-like condition heuristic. The pattern is anchored at both
 * ends, so the whole condition must be a single null check. Accepted forms are an identifier
 * compared with == or != against a null value on either side, an identifier (optionally
 * dereferenced with *) compared with > against null, or a bare identifier (optionally
 * dereferenced). The == forms capture the identifier in group 0. The != forms, the > form and the
 * bare form all capture it in group 1, and each of these is true when the value is non-null.
 */
package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import static eu.galriro.check.framework.scanner.ETokenType.EQEQ;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.NOTEQ;
import static org.solmerio.engine.controlflowgraph.heuristics.cpp.CDataflowUtils.NULL_VALUE_PATTERN;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeConditionHeuristic;

/**
 * Used to determine guarded branch conditions in the case of C++.
 */
public class CppConditionHeuristic extends CLikeConditionHeuristic {

	/** Pattern matching conditions that check an identifier against null. */
	private static final TokenPattern CPP_NULL_CHECK_PATTERN = new TokenPattern().beginningOfStream().alternative(
			// null == x, x == null, null != x or x != null
			new TokenPattern().beginningOfStream().alternative(
					new TokenPattern().sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(0), EQEQ)
							.sequence(NULL_VALUE_PATTERN),
					new TokenPattern().sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1), NOTEQ)
							.sequence(NULL_VALUE_PATTERN),
					new TokenPattern().sequence(NULL_VALUE_PATTERN, EQEQ)
							.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(0)),
					new TokenPattern().sequence(NULL_VALUE_PATTERN, NOTEQ)
							.sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1)))
					.endOfStream(),
			// x > null
			new TokenPattern().optional(MULT).sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1)).sequence(GT,
					NULL_VALUE_PATTERN),
			// x
			new TokenPattern().optional(MULT).sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1)))
			.endOfStream();

	/** Constructor */
	public CppConditionHeuristic(IDefUseHeuristic heuristic) {
		// The delegate heuristic is passed on unchanged; all matching against the pattern happens
		// in the base class.
		super(heuristic, CPP_NULL_CHECK_PATTERN, ETokenType.INSTANCEOF);
	}

}
