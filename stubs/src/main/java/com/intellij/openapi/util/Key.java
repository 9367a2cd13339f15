// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.util;

/** A typed key for user data; keys are equal only to themselves. */
public final class Key<T> {

	private final String name;

	private Key(String name) {
		this.name = name;
	}

	/** Creates a key. */
	public static <T> Key<T> create(String name) {
		return new Key<>(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
