package org.solmerio.engine.core.optional;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * This is a wrapper class around {@link Optional} that allows to declare exceptions in its methods.
 * 
 * @param <T>
 *            Type of Object Optional.
 */
public class OptionalWithException<T> {

	private final @NonNull Optional<T> inner;

	/**
	 * Callers go through wrap or ofNullable; the wrapped optional itself is expected to be
	 * non-null.
	 */
	private OptionalWithException(@NonNull Optional<T> inner) {
		this.inner = inner;
	}

	/**
	 * Wraps a value that may be <code>null</code>.
	 */
	public static <T> @NonNull OptionalWithException<T> ofNullable(@Nullable T inner) {
		return wrap(Optional.ofNullable(inner));
	}

	/**
	 * Wraps an Optional.
	 */
	public static <T> @NonNull OptionalWithException<T> wrap(@NonNull Optional<T> input) {
		return new OptionalWithException<>(input);
	}

	/**
	 * Returns the wrapped Optional.
	 */
	public Optional<T> getOptional() {
		return inner;
	}

	/**
	 * Applies the mapper to the value, if present, and wraps the (nullable) result.
	 */
	public <E extends Exception, R> OptionalWithException<R> map(
			@NonNull FunctionWithException<@NonNull T, @Nullable R, E> mapper) throws E {
		// An empty optional skips the mapper entirely, so it is never called and cannot throw.
		if (inner.isEmpty()) {
			return wrap(Optional.empty());
		}

		// A null result from the mapper yields an empty wrapper instead of failing.
		return wrap(Optional.ofNullable(mapper.apply(inner.get())));
	}

	/**
	 * Returns the value, if present, or otherwise the result of the supplier.
	 */
	public <E extends Exception> T orElseGet(@NonNull SupplierWithException<? extends T, ? extends E> supplier) throws E {
		if (inner.isPresent()) {
			return inner.get();
		}
		// The supplier runs only when no value is present, so its exception can only surface in
		// that case.
		return supplier.get();
	}

	/**
	 * Returns the value, if present, or otherwise the given default value.
	 */
	public T orElse(T defaultValue) {
		return inner.orElse(defaultValue);
	}

}
