package org.solmerio.engine.core.stream;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.function.Consumer;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.error.ExceptionUtils;

/**
 * A stream source which is the concatenation of other sources. Note, that upon closing the concatenated source, only
 * the remaining sources get closed.
 */
class ConcatenatedStreamSource<T, E extends Exception> implements IStreamSource<T, E> {

	/**
	 * The remaining sources. Note, that the first is always the current one.
	 */
	private final Queue<IStreamSource<T, E>> sources;

	/**
	 * The exception type of the concatenated source.
	 */
	private final Class<E> exceptionType;

	/**
	 * Constructor.
	 *
	 * @param sources  the sources to concatenate.
	 * @param exceptionType the exception type of the concatenated source.
	 */
	public ConcatenatedStreamSource(Collection<IStreamSource<T, E>> sources, Class<E> exceptionType) {
		// Copied into a mutable queue so exhausted sources can be dropped without touching the
		// caller's collection. The head of the queue is always the source being read.
		CCSMAssert.isNotNull(sources, () -> "Expected \"%s\" to be not null".formatted("sources"));
		CCSMAssert.isNotNull(exceptionType, () -> "Expected \"%s\" to be not null".formatted("exceptionType"));
		sources.forEach(source -> CCSMAssert.isNotNull(source,
				() -> "Expected \"%s\" to not contain null values".formatted("sources")));

		this.sources = new LinkedList<>(sources);
		this.exceptionType = exceptionType;
	}

	@Override
	public boolean tryAdvance(Consumer<? super T> action) throws E {
		while (!sources.isEmpty()) {
			if (sources.element().tryAdvance(action)) {
				return true;
			}

			// An exhausted source is closed and dropped at once. This is why close() only reaches
			// the sources not yet consumed.
			sources.remove().close();
		}
		return false;
	}

	@Override
	public void close() throws E {
		Throwable thrown = null;

		// Every remaining source is closed even if an earlier close throws. The first throwable is
		// rethrown, with later ones added to it as suppressed.
		while (!sources.isEmpty()) {
			try {
				sources.remove().close();
			} catch (Throwable e) {
				if (thrown == null) {
					thrown = e;
				} else {
					thrown.addSuppressed(e);
				}
			}
		}

		if (thrown != null) {
			rethrow(thrown);
		}
	}

	/**
	 * Rethrows the given throwable as an unchecked exception or as the checked exception type of this source.
	 */
	@SuppressWarnings("unchecked")
	private void rethrow(Throwable throwable) throws E {
		if (throwable instanceof Error error) {
			throw error;
		}

		if (throwable instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}

		if (exceptionType().isInstance(throwable)) {
			throw exceptionType().cast(throwable);
		}

		// A checked exception of another type cannot be thrown as E, so it travels as suppressed
		// on a ClassCastException.
		throw ExceptionUtils.withSuppressed(
				new ClassCastException(
						"Checked Exception of type %s is different from the excepted Exception type %s".formatted(
								throwable.getClass(), exceptionType())),
				throwable);
	}

	@Override
	public Class<E> exceptionType() {
		return exceptionType;
	}

}
