package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for false positive filters. */
public final class FalsePositiveFilterUtils {

	/** Not instantiable. */
	private FalsePositiveFilterUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the variable name marks an intentionally unused value (a discard such as <code>_</code>). */
	public static boolean isUnderscoreDiscard(String variable) {
		return variable.startsWith("_");
	}

	/** Returns whether the variable is used in the statement after the token index of its declaration. */
	public static boolean variableUsedInStatement(List<IToken> tokens, String variable, int declarationIndex) {
		for (int i = declarationIndex + 1; i < tokens.size(); i++) {
			if (tokens.get(i).getText().equals(variable)) {
				return true;
			}
		}
		return false;
	}
}
