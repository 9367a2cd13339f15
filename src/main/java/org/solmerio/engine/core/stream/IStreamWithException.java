package org.solmerio.engine.core.stream;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.stream.Collector;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Wrapper for {@link Stream} with exceptional throwing reporting. Indeed almost
 * all logic is the same, only handled via {@link IStreamSource}.
 *
 * @param <T> the type of elements emitted by the stream
 * @param <E> the type of exceptions thrown
 */
public interface IStreamWithException<T, E extends Exception> {

	/**
	 * Return a stream consisting of the elements of this stream that match the
	 * given predicate.
	 *
	 * This is a <i>stateless intermediate operation</i>.
	 *
	 * @param predicate a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *                                 <a href="package-summary.html#Statelessness">stateless</a> predicate to apply to each
	 *                                 element to determine if it should be included
	 * @return the new stream
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#filter(java.util.function.Predicate)
	 */
	IStreamWithException<T, E> filter(PredicateWithException<? super T, ? extends E> predicate);

	/**
	 * Return a stream consisting of the results of applying the given function to
	 * the elements of this stream.
	 *
	 * This is a <i>stateless intermediate operation</i>.
	 *
	 * @param <R>    The element type of the new stream
	 * @param mapper a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *               <a href="package-summary.html#Statelessness">stateless</a> function to apply to each element
	 * @return the new stream
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#map(java.util.function.Function)
	 */
	<R> IStreamWithException<R, E> map(FunctionWithException<? super T, ? extends R, ? extends E> mapper);

	/**
	 * Return a stream consisting of the results of replacing each element of this
	 * stream with the contents of a mapped stream produced by applying the provided
	 * mapping function to each element.
	 *
	 * @param <R>    The element type of the new stream
	 * @param mapper a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *               <a href="package-summary.html#Statelessness">stateless</a> function to apply to each element
	 *               which produces a {@code IStreamWithException<R,E>} of new values
	 * @return the new stream
	 *
	 * @throws NullPointerException if the mapped stream is {@code null}
	 * @throws E                    also passed to consumer methods
	 * @see Stream#flatMap(java.util.function.Function)
	 */
	<R> IStreamWithException<R, E> flatMap(FunctionWithException<? super T,
			? extends IStreamWithException<? extends R, ? extends E>, ? extends E> mapper);

	/**
	 * Return a stream consisting of the results of replacing each element of this
	 * stream with the contents of a mapped stream produced by applying the provided
	 * mapping function to each element.
	 *
	 * If a built-in collection Stream is enough for the next processing steps on
	 * the mapped streams, use this method instead of
	 * {@link #flatMap(FunctionWithException)}.
	 *
	 * @param <R>    The element type of the new stream
	 * @param mapper a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *               <a href="package-summary.html#Statelessness">stateless</a> function to apply to each element
	 *               which produces a {@code Stream<R>} of new values
	 * @return the new stream
	 *
	 * @throws NullPointerException if the mapped stream is {@code null}
	 * @throws E                    also passed to consumer methods
	 * @see Stream#flatMap(java.util.function.Function)
	 */
	<R> IStreamWithException<R, E> flatMapStream(FunctionWithException<? super T, ? extends Stream<? extends R>, ? extends E> mapper);

	/**
	 * Maps each element of this stream to multiple values which are passed to the
	 * given {@link Consumer}.
	 * <p>
	 * In particular, this allows dropping values by simply not passing them on.
	 *
	 * @param <R>    The element type of the new stream
	 * @param mapper a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *               <a href="package-summary.html#Statelessness">stateless</a> function to apply to each element
	 *               which produces {@code R} values via multiple calls
	 * @return the new stream
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#mapMulti(java.util.function.BiConsumer)
	 */
	<R> IStreamWithException<R, E> mapMulti(BiConsumerWithException<? super T, Consumer<? super R>, ? extends E> mapper);

	/**
	 * Returns a stream consisting of the distinct elements of this stream by the
	 * given uniqueness identifier.
	 * <p>
	 * If multiple {@code T} elements are mapped to an equal identifier only one of
	 * those will survive in the stream, the other are dropped.
	 * <p>
	 * The identifier itself will not be part of the stream.
	 * <p>
	 * The ordering of the stream will be maintained.
	 *
	 * @param keyExtractor a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *                         <a href="package-summary.html#Statelessness">stateless</a> function to extract unique identifier
	 *                         per element
	 * @return the new stream
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#distinct()
	 */
	IStreamWithException<T, E> distinctBy(FunctionWithException<T, ?, ? extends E> keyExtractor);

	/**
	 * Returns a stream consisting of the distinct elements of this stream by
	 * object equality.
	 * <p>
	 * If multiple elements with same object equality are contained in the stream
	 * only the first one will survive in the stream, the other are dropped.
	 * <p>
	 * The ordering of the stream will be maintained.
	 *
	 * @return the new stream
	 *
	 * @see #distinctBy(FunctionWithException)
	 * @see Stream#distinct()
	 */
	default IStreamWithException<T, E> distinct() {
		// Identity key makes distinctness fall back to element equals and hashCode.
		return distinctBy(FunctionWithException.identity());
	}

	/**
	 * Return a stream consisting of the elements of this stream, sorted
	 * according to the provided {@link Comparator}.
	 *
	 * <p>
	 * For ordered streams, the sort is <i>stable</i>. For unordered streams, no
	 * stability guarantees are made.
	 *
	 * @param comparator a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *                   <a href="package-summary.html#Statelessness">stateless</a>
	 *                   {@link Comparator} to be used to compare stream elements
	 * @return the new stream
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#sorted(Comparator)
	 */
	IStreamWithException<T, E> sorted(Comparator<? super T> comparator);

	/**
	 * Return a stream consisting of the elements of this stream, additionally
	 * performing the provided action on each element as elements are consumed
	 * from the resulting stream.
	 *
	 * <p>
	 * This is an <a href="package-summary.html#StreamOps">intermediate
	 * operation</a>.
	 * <p>
	 * This method exists mainly to support debugging, where you want to see the
	 * elements as they flow past a certain point in a pipeline.
	 *
	 * @param action a <a href="package-summary.html#NonInterference">non-interfering</a>
	 *               action to perform on the elements as they are consumed from the stream
	 * @return the new stream
	 *
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#peek(Consumer)
	 */
	IStreamWithException<T, E> peek(ConsumerWithException<? super T, ? extends E> action);

	/**
	 * Return a stream consisting of the elements of this stream, logically
	 * truncated to be no longer than {@code maxSize} in length.
	 *
	 * <p>
	 * This is often a <em>short-circuiting stateful</em> intermediate operation.
	 * Depending on implementation, it may not trigger (complete) the whole
	 * underlying stream.
	 *
	 * @param maxSize the number of elements the stream should be limited to
	 * @return the new stream
	 *
	 * @throws IllegalArgumentException if {@code maxSize} is negative
	 * @throws E also passed to consumer methods
	 * @see Stream#limit(long)
	 */
	IStreamWithException<T, E> limit(long maxSize);

	/**
	 * Return a stream consisting of the remaining elements of this stream after
	 * discarding the first {@code n} elements of the stream. If this stream contains
	 * fewer than {@code n} elements then an empty stream will be returned.
	 *
	 * <p>
	 * This is often a stateful intermediate operation. Depending on
	 * implementation, it may not trigger (complete) the whole underlying
	 * stream.
	 *
	 * @param n the number of leading elements to skip
	 * @return the new stream
	 *
	 * @throws IllegalArgumentException if {@code n} is negative
	 * @throws E also passed to consumer methods
	 * @see Stream#skip(long)
	 */
	IStreamWithException<T, E> skip(long n);

	/**
	 * Return a stream consisting of the entries of this stream batched to
	 * {@link List}s with at most {@code batchSize} elements.
	 * <p>
	 * This is often a short-circuiting stateful intermediate operation.
	 * Depending on implementation, it may not trigger (complete) the whole
	 * underlying stream.
	 *
	 * @param batchSize batch size, will be at least one
	 * @return the new stream
	 *
	 * @throws E also passed to consumer methods
	 */
	IStreamWithException<List<T>, E> batch(int batchSize);

	/**
	 * Return a stream consisting of pairs combining the elements of this stream
	 * with the elements of the other stream.
	 *
	 * <p>
	 * This is a <i>stateful intermediate operation</i>.
	 *
	 * @param other the {@code U} input
	 * @return the combined stream
	 *
	 * @throws E also passed to consumer methods
	 */
	<U> IStreamWithException<Pair<T, U>, E> zip(IStreamWithException<U, E> other);

	/**
	 * Amend a terminal operation by running {@link RunnableWithException} afterwards.
	 *
	 * @param action to run afterwards
	 *
	 * @throws E also passed to consumer methods
	 */
	IStreamWithException<T, E> afterTerminal(RunnableWithException<? extends E> action);

	/**
	 * Performs the provided action on each element of this stream, consuming the
	 * full stream. The action needs to handle concurrency.
	 * <p>
	 * This is a terminal operation.
	 *
	 * @param action a <a href="package-summary.html#NonInterference">non-interfering</a>
	 *               action to perform on the elements
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#forEach(Consumer)
	 */
	void forEach(ConsumerWithException<? super T, ? extends E> action) throws E;

	/**
	 * Returns a new Object array containing the elements of this stream.
	 * <p>
	 * This is a terminal operation.
	 *
	 * @return a new array containing the elements of this stream
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#toArray()
	 */
	Object[] toArray() throws E;

	/**
	 * Returns a new array containing the elements of this stream, using the
	 * provided generator function to allocate the returned array.
	 * <p>
	 * This is a terminal operation.
	 *
	 * @param generator a function which produces a new array of the desired type and
	 *                  the provided length
	 * @return a new array containing the elements of this stream
	 *
	 * @throws ArrayStoreException  if the runtime type of the array returned from
	 *                              the array generator is not a supertype of the runtime type of every element in
	 *                              this stream
	 * @throws E                    also passed to consumer methods
	 * @throws NullPointerException when generator is null
	 * @see Stream#toArray(IntFunction)
	 */
	T[] toArray(IntFunction<T[]> generator) throws E;

	/**
	 * Simple reduction of the stream to one element.
	 *
	 * <p>
	 * This is a <a href="package-summary.html#StreamOps">terminal operation</a>.
	 *
	 * @param identity    the initial value of the reduction
	 * @param accumulator an <a href="package-summary.html#Associativity">associative</a>,
	 *                    <a href="package-summary.html#NonInterference">non-interfering</a>, <a
	 *                    href="package-summary.html#Statelessness">stateless</a> function for
	 *                    combining two values
	 * @return the result of the reduction
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#reduce(Object, BinaryOperator)
	 * @see #reduce(BiFunctionWithException)
	 * @see #reduce(Object, BiFunctionWithException, BiFunctionWithException)
	 */
	T reduce(T identity, BiFunctionWithException<T, T, T, ? extends E> accumulator) throws E;

	/**
	 * Simple reduction of the stream to one element.
	 *
	 * <p>
	 * This is a <a href="package-summary.html#StreamOps">terminal operation</a>.
	 *
	 * @param accumulator an <a href="package-summary.html#Associativity">associative</a>,
	 *                    <a href="package-summary.html#NonInterference">non-interfering</a>, <a
	 *                    href="package-summary.html#Statelessness">stateless</a> function for
	 *                    combining two values
	 * @return the result of the reduction, will be empty on an empty stream
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#reduce(BinaryOperator)
	 * @see #reduce(Object, BiFunctionWithException)
	 * @see #reduce(Object, BiFunctionWithException, BiFunctionWithException)
	 */
	Optional<T> reduce(BiFunctionWithException<T, T, T, ? extends E> accumulator) throws E;

	/**
	 * Complex reduction of the stream to one element.
	 *
	 * <p>
	 * This is a <a href="package-summary.html#StreamOps">terminal operation</a>.
	 *
	 * @param <U>         The type of the result
	 * @param identity    the initial value of the combining function
	 * @param accumulator an <a href="package-summary.html#Associativity">associative</a>,
	 *                    <a href="package-summary.html#NonInterference">non-interfering</a>, <a
	 *                    href="package-summary.html#Statelessness">stateless</a> function for
	 *                    combining two values, also removing the duplicate type
	 * @param combiner    an <a href="package-summary.html#Associativity">associative</a>,
	 *                    <a href="package-summary.html#NonInterference">non-interfering</a>, <a
	 *                    href="package-summary.html#Statelessness">stateless</a> function for
	 *                    combining two values, which must be compatible to the accumulator
	 *                    function
	 * @return the result of the reduction
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#reduce(Object, java.util.function.BiFunction,
	 *      java.util.function.BinaryOperator)
	 * @see #reduce(BiFunctionWithException)
	 * @see #reduce(Object, BiFunctionWithException)
	 */
	<U> U reduce(U identity, BiFunctionWithException<U, ? super T, U, ? extends E> accumulator,
			BiFunctionWithException<U, U, U, ? extends E> combiner) throws E;

	/**
	 * Performs a mutable reduction operation on the elements of this stream. A
	 * mutable reduction is one in which the reduced value is a mutable result
	 * container, such as an {@code ArrayList}, and elements are incorporated by
	 * updating the state of the result rather than by replacing the result. This
	 * produces a result equivalent to:
	 *
	 * <pre>
	 * {@code
	 *     R result = supplier.get();
	 *     for (T element : this stream)
	 *         accumulator.accept(result, element);
	 *     return result;
	 * }
	 * </pre>
	 *
	 * <p>
	 * This is a
	 * <a href="package-summary.html#StreamOps">terminal operation</a>.
	 *
	 * @param <R>         type of the result
	 * @param supplier    a function that creates a new result container. For a
	 *                    parallel execution, this function may be called multiple times and must
	 *                    return a fresh value each time.
	 * @param accumulator an <a href="package-summary.html#Associativity">associative</a>,
	 *                    <a href="package-summary.html#NonInterference">non-interfering</a>, <a
	 *                    href="package-summary.html#Statelessness">stateless</a> function for
	 *                    incorporating an additional element into a result
	 * @param combiner    an <a href="package-summary.html#Associativity">associative</a>,
	 *                    <a href="package-summary.html#NonInterference">non-interfering</a>, <a
	 *                    href="package-summary.html#Statelessness">stateless</a> function for
	 *                    combining two values, which must be compatible with the accumulator
	 *                    function. IMPORTANT: the second parameter must not be returned.
	 *                    Instead, get the value from there and drop the reference.
	 * @return the result of the reduction
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#collect(Supplier, BiConsumer, BiConsumer)
	 * @see #collect(Collector)
	 */
	<R> R collect(SupplierWithException<R, ? extends E> supplier, BiConsumerWithException<R, ? super T, ? extends E> accumulator,
			BiConsumerWithException<R, R, ? extends E> combiner) throws E;

	/**
	 * Performs a mutable reduction operation on the elements of this stream using a
	 * plain {@link Collector}, wrapped via {@link ICollectorWithException#of(Collector)}.
	 *
	 * @see #collect(ICollectorWithException)
	 */
	default <R, A> R collect(Collector<? super T, A, R> collector) throws E {
		// The plain collector throws nothing checked, so wrapping it only widens the type to E.
		return collect(ICollectorWithException.of(collector));
	}

	/**
	 * Performs a mutable reduction operation on the elements of this stream using a
	 * {@code Collector}. A {@code Collector} encapsulates the functions used as
	 * arguments to {@link #collect(SupplierWithException, BiConsumerWithException, BiConsumerWithException)},
	 * allowing for reuse of collection strategies and composition of collect operations such
	 * as multiple-level grouping or partitioning.
	 *
	 * <p>
	 * Wrap a plain {@link Collector} to an {@link ICollectorWithException} via
	 * {@link ICollectorWithException#of(Collector)}.
	 *
	 * <p>
	 * This is a <a href="package-summary.html#StreamOps">terminal operation</a>.
	 *
	 * @param <R>      the type of the result
	 * @param <A>      the intermediate accumulation type of the
	 *                 {@code Collector}
	 * @param collector the {@code Collector} describing the reduction
	 * @return the result of the reduction
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#collect(Collector)
	 * @see Collectors
	 */
	<R, A> R collect(ICollectorWithException<? super T, A, R, ? extends E> collector) throws E;

	/**
	 * Returns the minimum element of this stream according to the provided
	 * {@code Comparator}. This is a special case of a <a
	 * href="package-summary.html#Reduction">reduction</a>.
	 *
	 * <p>
	 * This is a <a
	 * href="package-summary.html#StreamOps">terminal operation</a>.
	 *
	 * @param comparator a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *                   <a href="package-summary.html#Statelessness">stateless</a>
	 *                   {@code Comparator} to compare elements of this stream
	 * @return an {@code Optional} describing the minimum element of this stream, or
	 * an empty
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#min(Comparator)
	 */
	Optional<T> min(Comparator<? super T> comparator) throws E;

	/**
	 * Returns the maximum element of this stream according to the provided
	 * {@code Comparator}. This is a special case of a <a
	 * href="package-summary.html#Reduction">reduction</a>.
	 *
	 * <p>
	 * This is a <a
	 * href="package-summary.html#StreamOps">terminal operation</a>.
	 *
	 * @param comparator a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *                   <a href="package-summary.html#Statelessness">stateless</a>
	 *                   {@code Comparator} to compare elements of this stream
	 * @return an {@code Optional} describing the maximum element of this stream, or
	 * an empty
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#max(Comparator)
	 */
	Optional<T> max(Comparator<? super T> comparator) throws E;

	/**
	 * Returns the count of elements in this stream.
	 *
	 * <p>
	 * This is a <a href="package-summary.html#StreamOps">terminal operation</a>.
	 *
	 * @return the count of elements in this stream
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#count()
	 */
	long count() throws E;

	/**
	 * Returns whether any element matches the provided predicate.
	 * <p>
	 * This is a short-circuiting terminal operation.
	 * <p>
	 * Its complement is {@link #noneMatch(PredicateWithException)}.
	 *
	 * @param predicate a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *                  <a href="package-summary.html#Statelessness">stateless</a> predicate to apply
	 *                  to elements of this stream
	 * @return {@code true} if any element matches the provided predicate
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#anyMatch(Predicate)
	 */
	boolean anyMatch(PredicateWithException<? super T, ? extends E> predicate) throws E;

	/**
	 * Returns whether all elements match the provided predicate.
	 * <p>
	 * This is a short-circuiting terminal operation.
	 *
	 * @param predicate a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *                  <a href="package-summary.html#Statelessness">stateless</a> predicate to apply
	 *                  to elements of this stream
	 * @return {@code true} if all elements match the provided predicate
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#allMatch(Predicate)
	 */
	boolean allMatch(PredicateWithException<? super T, ? extends E> predicate) throws E;

	/**
	 * Returns whether no elements match the provided predicate.
	 * <p>
	 * This is a short-circuiting terminal operation.
	 * <p>
	 * Its complement is {@link #anyMatch(PredicateWithException)}.
	 *
	 * @param predicate a <a href="package-summary.html#NonInterference">non-interfering</a>,
	 *                  <a href="package-summary.html#Statelessness">stateless</a> predicate to apply
	 *                  to elements of this stream
	 * @return {@code true} if no elements match the provided predicate
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#noneMatch(Predicate)
	 */
	boolean noneMatch(PredicateWithException<? super T, ? extends E> predicate) throws E;

	/**
	 * Returns an {@link Optional} describing the first element of this stream, or
	 * an empty {@code Optional} if the stream is empty. If the stream has no
	 * encounter order, then any element may be returned.
	 *
	 * <p>
	 * This is a short-circuiting terminal operation.
	 *
	 * @return an {@code Optional} describing the first element of this stream, or
	 * an empty {@code Optional} if the stream is empty
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#findFirst()
	 */
	Optional<T> findFirst() throws E;

	/**
	 * Returns an {@link Optional} describing some element of the stream, or an empty
	 * {@code Optional} if the stream is empty.
	 *
	 * <p>
	 * This is a short-circuiting terminal operation.
	 *
	 * @return an {@code Optional} describing some element of this stream, or an
	 * empty {@code Optional} if the stream is empty
	 *
	 * @throws E also passed to consumer methods
	 * @see Stream#findAny()
	 * @see #findFirst()
	 */
	default Optional<T> findAny() throws E {
		// Returning the first element is a valid "any" element and keeps results deterministic.
		return findFirst();
	}

	/***************************** initialization methods *****************************/

	/**
	 * Returns the backing {@link IStreamSource} of this and finishes the stream.
	 * <p>
	 * After this call, you must not work on the stream anymore. The caller will
	 * have to handle this correctly, including calling {@link IStreamSource#close()}.
	 *
	 * <p>
	 * This is an intermediate but not transforming operation.
	 */
	IStreamSource<T, E> source();

	/**
	 * Factory method to create a new stream from a given source.
	 */
	static <T, E extends Exception> IStreamWithException<T, E> of(IStreamSource<T, E> source) {
		// The stream takes over the source; closing is done through the source's close().
		return new DelegatingStreamWithException<>(source);
	}

	/**
	 * Factory method to create a new stream from an existing {@link Stream} instance.
	 * <p>
	 * Use .withException(exceptionType) to finalize the stream. The type of exception
	 * is the caller's responsibility. Note, that it is NOT verified if the code ever throws
	 * the exception.
	 */
	static <T> StreamWithExceptionBuilder<T> wrap(Stream<T> stream) {
		// The builder defers choosing E, since it cannot be inferred from a plain Stream.
		return new StreamWithExceptionBuilder<>(stream);
	}

	/**
	 * The resulting stream is empty; the exception type is still chosen via withException.
	 */
	static <T> StreamWithExceptionBuilder<T> empty() {
		return IStreamWithException.wrap(Stream.empty());
	}

	static <T> StreamWithExceptionBuilder<T> of(T element) {
		return IStreamWithException.wrap(Stream.of(element));
	}

	@SafeVarargs
	static <T> StreamWithExceptionBuilder<T> of(T first, T... further) {
		// Stream.of on the varargs array emits each element of further after first.
		return IStreamWithException.wrap(Stream.concat(Stream.of(first), Stream.of(further)));
	}

	static <T> StreamWithExceptionBuilder<T> ofNullable(T element) {
		return IStreamWithException.wrap(Stream.ofNullable(element));
	}

	@SafeVarargs
	static <T> StreamWithExceptionBuilder<T> ofNullable(T first, T... further) {
		// Nulls are dropped from both first and further, so an all-null call gives an empty
		// stream.
		return IStreamWithException.wrap(Stream.concat(Stream.ofNullable(first), Stream.of(further).filter(Objects::nonNull)));
	}

	/**
	 * Lazy implementation of {@link Stream#concat(Stream, Stream)} for an arbitrary number of streams
	 */
	@SafeVarargs
	static <T, E extends Exception> IStreamWithException<T, E> concat(IStreamWithException<T, E> first, IStreamWithException<T, E>... further) {
		// Arrays.asList wraps the varargs array without copying it.
		return IStreamWithException.concat(first, Arrays.asList(further));
	}

	/**
	 * Lazy implementation of {@link Stream#concat(Stream, Stream)} for a {@link Collection} of streams
	 */
	static <T, E extends Exception> IStreamWithException<T, E> concat(
			IStreamWithException<T, E> first, Collection<IStreamWithException<T, E>> further) {
		// Each stream is turned into its source right away, which ends it; the inputs must not be
		// used afterwards and closing passes to the concatenated source.
		return IStreamWithException.of(IStreamSource.concat(first.source(),
				further.stream().map(IStreamWithException::source).toList()));
	}

	/***************************** alternative processing methods *****************************/

	/**
	 * Returns an iterator for the elements of this stream.
	 *
	 * <p> This is a terminal operation.
	 *
	 * @return the element iterator for this stream
	 * @see Stream#iterator()
	 */
	IIteratorWithException<T, E> toIterator();

}
