package org.solmerio.engine.controlflowgraph.heuristics.abap;

import eu.galriro.check.framework.util.tokens.TokenPattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Token patterns for ABAP code. */
public final class AbapPatterns {

	/** Matches a field symbol (a name in angle brackets, e.g. <code>&lt;fs&gt;</code>). */
	public static final TokenPattern FIELD_SYMBOL_PATTERN = new TokenPattern().regex("^<[^<>]+>$");

	/** Not instantiable. */
	private AbapPatterns() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
