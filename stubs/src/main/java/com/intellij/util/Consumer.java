// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.util;

/** Consumes a value. */
@FunctionalInterface
public interface Consumer<T> {

	/** Consumes the value. */
	void consume(T t);
}
