package org.solmerio.engine.core.stream;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collector;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Specification for an exceptional collector: it encodes, how a reduction of entries to
 * a single result can be parallelized and executed. I.e. it guarantees data to be collected in any order
 * by having a mutable accumulation process that can be split and joined (first
 * aspect), and the ability to perform a finishing transform step (second aspect).
 * <p/>
 * As a minimal example, the summing of elements can be performed by
 * <ol>
 * <li>starting with an identity value (e.g. {@code 0})
 * <li>accumulating the elements into that value (e.g. by addition)
 * <li>accumulating two accumulated values together (e.g. by addition)
 * <li>finishing the accumulation (e.g. by the identity function)
 * </ol>
 * Because multiple accumulations can force an external synchronization, the
 * {@link ICollectorWithException#characteristics()} specifies, whether the order is relevant for accumulation, etc.
 * <p>
 * <b>Note:</b> This closely copies the structure of {@link Collector}.
 *
 * @param <T> the type of mutable elements
 * @param <A> the type of the mutable accumulation
 * @param <R> the type of results
 * @param <E> the type of exceptions thrown
 * @see Collector
 */
public interface ICollectorWithException<T, A, R, E extends Exception> {

	/**
	 * Creates a new mutable accumulation. Must return a new object when called!
	 *
	 * @throws E also passed to consumer methods
	 */
	SupplierWithException<A, ? extends E> supplier() throws E;

	/**
	 * Folds a new single element into mutable accumulation.
	 *
	 * @throws E also passed to consumer methods
	 */
	BiConsumerWithException<A, T, ? extends E> accumulator() throws E;

	/**
	 * Combines two mutable accumulations. When implementing a parallel reduction,
	 * this must not return one of the parameters as accumulator state, but create a new one.
	 * (This is usually done by combining both accumulations into the first and only returning
	 * that parameter as result).
	 *
	 * @throws E also passed to consumer methods
	 */
	BiFunctionWithException<A, A, A, ? extends E> combiner() throws E;

	/**
	 * Transform an accumulation into the desired result.
	 * If cannot be made non-final, then use {@link #characteristics()} with {@link Characteristics#IDENTITY_FINISH}.
	 *
	 * @throws E also passed to consumer methods
	 */
	FunctionWithException<A, R, ? extends E> finisher() throws E;

	/**
	 * Returns a set of special characteristics of this collector.
	 * The default implementation returns the empty set.
	 *
	 * @see Collector#characteristics()
	 */
	default Set<Collector.Characteristics> characteristics() {
		// An empty set claims no characteristics, so callers must not skip the finisher or assume
		// unordered accumulation.
		return Collections.emptySet();
	}

	/**
	 * Factory method to wrap a non-exceptional collector.
	 */
	static <T, A, R, E extends Exception> ICollectorWithException<T, A, R, E> of(Collector<T, A, R> collector) {
		// The wrapped collector throws no checked exceptions, so any E is accepted; each method
		// fetches the wrapped function anew on every call and adapts it by method reference.
		return new ICollectorWithException<>() {
			@Override
			public SupplierWithException<A, ? extends E> supplier() {
				// The supplier is fetched on every call, so freshness of accumulations depends on
				// the wrapped collector's supplier.
				return collector.supplier()::get;
			}

			@Override
			public BiConsumerWithException<A, T, ? extends E> accumulator() {
				return collector.accumulator()::accept;
			}

			@Override
			public BiFunctionWithException<A, A, A, ? extends E> combiner() {
				// The combiner's result is passed through unchanged, so whether it returns one of
				// its arguments is up to the wrapped collector.
				return collector.combiner()::apply;
			}

			@Override
			public FunctionWithException<A, R, ? extends E> finisher() {
				return collector.finisher()::apply;
			}

			@Override
			public Set<Collector.Characteristics> characteristics() {
				// Characteristics are forwarded so flags such as IDENTITY_FINISH and UNORDERED
				// keep their meaning for the wrapped collector.
				return collector.characteristics();
			}
		};
	}

}
