package com.melnevo.commons.utils;

/**
 * Wrapper class around {@link ObjectPool} to allow string interning.
 */
public class StringPool {

	/** The {@link ObjectPool} instance storing the {@link String}s. */
	private static final ObjectPool<String> pool = new ObjectPool<>();

	/**
	 * Checks if there is an existing {@link String} in the pool and returns it.
	 * Otherwise, adds the given {@link String} to the pool and returns the added
	 * {@link String}.
	 * 
	 * @param string
	 *            The {@link String} to intern.
	 * @return Pooled {@link String}.
	 */
	public static String intern(String string) {
		// Shares one static pool across the whole JVM. Equal strings interned anywhere come back
		// as the same instance while it stays reachable.
		return pool.intern(string);
	}
}
