// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.util;

import com.intellij.util.Consumer;

/** A result; the stand-in only makes results that are already done. */
public class AsyncResult<T> {

	private final T result;

	/** Creates a done result. */
	public AsyncResult(T result) {
		this.result = result;
	}

	/** The result. */
	public T getResult() {
		return result;
	}

	/** Gives the result to the consumer (at once, as the result is done). */
	public AsyncResult<T> doWhenDone(Consumer<? super T> consumer) {
		consumer.consume(result);
		return this;
	}
}
