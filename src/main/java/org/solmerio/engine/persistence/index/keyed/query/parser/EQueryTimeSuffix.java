package org.solmerio.engine.persistence.index.keyed.query.parser;

/**
 * The suffixes of duration literals in queries (e.g. {@code 5d} or {@code 3h}) together with their length in
 * milliseconds. The constants are matched in declaration order against the end of a literal, so a suffix that ends with
 * another suffix (such as {@code ms} with {@code s}) is declared before it.
 */
public enum EQueryTimeSuffix {

	/** Milliseconds. */
	MILLISECONDS("ms", 1L),

	/** Seconds. */
	SECONDS("s", 1000L),

	/** Minutes. */
	MINUTES("m", 60L * 1000L),

	/** Hours. */
	HOURS("h", 60L * 60L * 1000L),

	/** Days. */
	DAYS("d", 24L * 60L * 60L * 1000L),

	/** Weeks. */
	WEEKS("w", 7L * 24L * 60L * 60L * 1000L);

	/** The suffix in the query text. */
	private final String suffix;

	/** The number of milliseconds of one unit. */
	private final long factor;

	/** Constructor. */
	EQueryTimeSuffix(String suffix, long factor) {
		this.suffix = suffix;
		this.factor = factor;
	}

	/** Returns the suffix in the query text. */
	public String getSuffix() {
		return suffix;
	}

	/** Returns the number of milliseconds of one unit. */
	public long getFactor() {
		return factor;
	}
}
