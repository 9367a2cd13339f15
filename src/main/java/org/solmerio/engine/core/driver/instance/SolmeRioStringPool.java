package org.solmerio.engine.core.driver.instance;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * Pool of strings, so that equal strings created by processors share one object. Strings no
 * longer used elsewhere are dropped from the pool.
 */
public final class SolmeRioStringPool {

	/** The pool. */
	private static final Interner<String> POOL = Interners.newWeakInterner();

	/** Utility class. */
	private SolmeRioStringPool() {
	}

	/** Returns the pooled string equal to the given one (null for null). */
	public static String intern(String string) {
		if (string == null) {
			return null;
		}
		return POOL.intern(string);
	}
}
