/*
 * Configures the C-like def-use heuristic for Java by passing fixed token sets: final and
 * ellipsis, the primitive types with void, var, dot and left bracket as dereferencing operators,
 * and an empty last set where C# passes out.
 */
package org.solmerio.engine.controlflowgraph.heuristics.java;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;
import org.solmerio.lib.commons.logging.ILogger;

/** Def-use heuristic for Java. */
public class JavaDefUseHeuristic extends CLikeDefUseHeuristicBase {

	/** Constructor. */
	public JavaDefUseHeuristic(ILogger logger) {
		super(EnumSet.of(ETokenType.FINAL, ETokenType.ELLIPSIS),
				EnumSet.of(ETokenType.BOOLEAN, ETokenType.BYTE, ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT,
						ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.VOID),
				EnumSet.of(ETokenType.VAR), EnumSet.of(ETokenType.DOT, ETokenType.LBRACK),
				EnumSet.noneOf(ETokenType.class), logger);
	}
}
