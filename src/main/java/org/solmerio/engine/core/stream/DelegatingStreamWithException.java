/*
 * Adapts a standard Stream to IStreamWithException so that pipeline lambdas may throw the checked
 * type E. The Unchecked adapters and StreamSourceSpliterator wrap any Exception thrown inside the
 * standard stream in the private InternalException, a RuntimeException that can pass through the
 * JDK pipeline. At a terminal operation, and in SpliteratorBasedStreamSource, it is unwrapped and
 * rethrown as E or as the original runtime exception. Each operation invalidates its instance
 * first, so an instance can be used once; intermediate operations return a new instance over the
 * derived stream. Terminal operations close the delegate afterwards, and source() exposes the
 * pipeline as an IStreamSource that batch, zip, toIterator and flatMap build on.
 */
package org.solmerio.engine.core.stream;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * A {@link IStreamWithException} that delegates to a standard {@link Stream}.
 */
/* package */ final class DelegatingStreamWithException<T, E extends Exception> implements IStreamWithException<T, E> {

	/** The delegated stream. */
	private final Stream<T> delegate;

	/** The exception type. */
	private final Class<E> exceptionType;

	/** The invalidation support. */
	private final InvalidationSupport invalidationSupport = new InvalidationSupport();

	/**
	 * Creates a {@link DelegatingStreamWithException}.
	 */
	private DelegatingStreamWithException(Stream<T> delegate, Class<E> exceptionType) {
		// Used only for derived streams, whose delegate and exception type come from an already
		// checked instance, so no null checks are done here.
		this.delegate = delegate;
		this.exceptionType = exceptionType;
	}

	/**
	 * Creates a {@link DelegatingStreamWithException}.
	 */
	public DelegatingStreamWithException(IStreamSource<T, E> source) {
		CCSMAssert.isNotNull(source, () -> "Expected \"%s\" to be not null".formatted("source"));

		// asStream picks the spliterator and close action, so exceptions from the source surface
		// as InternalException inside the standard stream.
		this.delegate = asStream(source);
		this.exceptionType = source.exceptionType();
	}

	/**
	 * Wraps the given source as a standard {@link Stream}.
	 */
	@SuppressWarnings("resource")
	private static <T, E extends Exception> @NonNull Stream<T> asStream(IStreamSource<T, E> source) {
		// A source produced by source() already wraps a spliterator whose failures are
		// InternalException, so it is unwrapped and reused as is rather than adapted a second
		// time; any other source goes through StreamSourceSpliterator.
		Spliterator<T> spliterator;
		Runnable onClose;
		if (source instanceof SpliteratorBasedStreamSource) {
			var streamBasedStreamSource = (SpliteratorBasedStreamSource<T, E>) source;
			spliterator = streamBasedStreamSource.spliterator;
			onClose = streamBasedStreamSource.onClose;
		} else {
			spliterator = new StreamSourceSpliterator<>(source);
			// Closing the source may throw E, so it is turned into an InternalException that
			// closeDelegate later unwraps.
			onClose = Unchecked.runnable(source::close);
		}

		// The second argument makes the stream sequential; StreamSourceSpliterator never splits
		// anyway.
		return StreamSupport.stream(spliterator, false).onClose(onClose);
	}

	@Override
	public IStreamWithException<T, E> filter(PredicateWithException<? super T, ? extends E> filter) {
		// Invalidating before building the new stream makes any second call on this instance throw
		// IllegalStateException.
		invalidationSupport.invalidate();
		return new DelegatingStreamWithException<>(delegate.filter(Unchecked.predicate(filter)), exceptionType);
	}

	@Override
	public <R> IStreamWithException<R, E> map(FunctionWithException<? super T, ? extends R, ? extends E> mapper) {
		invalidationSupport.invalidate();
		return new DelegatingStreamWithException<>(delegate.map(Unchecked.function(mapper)), exceptionType);
	}

	@SuppressWarnings({"resource", "unchecked"})
	@Override
	public <R> IStreamWithException<R, E> flatMap(
			FunctionWithException<? super T, ? extends IStreamWithException<? extends R, ? extends E>, ? extends E> mapper) {
		invalidationSupport.invalidate();

		// Each inner stream returned by the mapper is turned into a standard stream through its
		// source(), which invalidates that inner stream. Stream.flatMap closes each mapped stream
		// after its contents are consumed, which runs the inner source's close. The cast only
		// widens the wildcard type.
		return new DelegatingStreamWithException<R, E>(
				delegate.flatMap(Unchecked.function(mapper)
						.andThen(stream -> (Stream<? extends R>) asStream(stream.source()))), exceptionType);
	}

	@SuppressWarnings("resource")
	@Override
	public <R> IStreamWithException<R, E> flatMapStream(
			FunctionWithException<? super T, ? extends Stream<? extends R>, ? extends E> mapper) {
		// The standard stream is wrapped and given this stream's exception type, then handed to
		// flatMap, which does the invalidation.
		return flatMap(element -> IStreamWithException.wrap(mapper.apply(element))
				.<E>withException(exceptionType));
	}

	@Override
	public <R> IStreamWithException<R, E> mapMulti(
			BiConsumerWithException<? super T, Consumer<? super R>, ? extends E> mapper) {
		invalidationSupport.invalidate();
		return new DelegatingStreamWithException<>(delegate.mapMulti(Unchecked.biConsumer(mapper)), exceptionType);
	}

	@SuppressWarnings("resource")
	@Override
	public IStreamWithException<T, E> distinctBy(FunctionWithException<T, ?, ? extends E> mapper) {
		invalidationSupport.invalidate();

		// The key function is applied exactly once per element, when the element is mapped to its
		// Distinction.
		Function<T, ?> uncheckedMapper = Unchecked.function(mapper);

		// Pairs each element with its key; equality and hashing look only at the key, so
		// Stream.distinct keeps the first element seen per key. Example: "ab", "cd", "x" by length
		// gives keys 2, 2, 1, so "ab" and "x" remain.
		class Distinction {
			private final Object mapped;
			private final T original;

			private Distinction(T original, Object mapped) {
				this.original = original;
				this.mapped = mapped;
			}

			@Override
			public boolean equals(Object that) {
				// Objects.equals lets null keys form one group of their own.
				return that != null && getClass().equals(that.getClass())
						&& Objects.equals(mapped, ((Distinction) that).mapped);
			}

			@Override
			public int hashCode() {
				return Objects.hash(mapped);
			}
		}

		return new DelegatingStreamWithException<>(
				delegate.map(e -> new Distinction(e, uncheckedMapper.apply(e))).distinct()
						.map(d -> d.original),
				exceptionType);
	}

	@Override
	public IStreamWithException<T, E> distinct() {
		invalidationSupport.invalidate();
		return new DelegatingStreamWithException<>(delegate.distinct(), exceptionType);
	}

	@Override
	public IStreamWithException<T, E> sorted(Comparator<? super T> comparator) {
		invalidationSupport.invalidate();
		return new DelegatingStreamWithException<>(delegate.sorted(comparator), exceptionType);
	}

	@Override
	public IStreamWithException<T, E> peek(ConsumerWithException<? super T, ? extends E> action) {
		invalidationSupport.invalidate();
		return new DelegatingStreamWithException<>(delegate.peek(Unchecked.consumer(action)), exceptionType);
	}

	@Override
	public IStreamWithException<T, E> limit(long maxSize) {
		invalidationSupport.invalidate();
		return new DelegatingStreamWithException<>(delegate.limit(maxSize), exceptionType);
	}

	@Override
	public IStreamWithException<T, E> skip(long n) {
		invalidationSupport.invalidate();
		return new DelegatingStreamWithException<>(delegate.skip(n), exceptionType);
	}

	@Override
	public IStreamWithException<List<T>, E> batch(int batchSize) {
		// Checked before source() is called, so a bad size leaves this stream usable.
		if (batchSize <= 0) {
			throw new IllegalArgumentException("batchSize (%d) must be greater than zero".formatted(batchSize));
		}

		@SuppressWarnings({"resource", "UnnecessaryLocalVariable"})
		var original = this.source();

		var batchingStreamSource = new IStreamSource<List<T>, E>() {
			@Override
			public boolean tryAdvance(Consumer<? super List<T>> action) throws E {
				var batch = new ArrayList<T>(batchSize);
				// tryAdvance runs before the size test, so an element is added and then the loop
				// stops once the batch is full, losing nothing. Example: 7 elements with batchSize
				// 3 give [1,2,3], [4,5,6], [7], and the next call returns false.
				while (original.tryAdvance(batch::add) && batch.size() < batchSize) {
					// fill the batch until it is full or the source is exhausted
				}

				// An empty batch means the source was exhausted before any element was added.
				if (batch.isEmpty()) {
					return false;
				}

				action.accept(batch);

				return true;
			}

			@Override
			public Class<E> exceptionType() {
				return original.exceptionType();
			}

			@Override
			public void close() throws E {
				original.close();
			}
		};

		// The public constructor adapts the batching source through StreamSourceSpliterator.
		return new DelegatingStreamWithException<>(batchingStreamSource);
	}

	@Override
	public <U> IStreamWithException<Pair<T, U>, E> zip(IStreamWithException<U, E> other) {
		// Taking both sources invalidates this stream and the other one.
		@SuppressWarnings({"resource", "UnnecessaryLocalVariable"})
		var first = this.source();
		@SuppressWarnings("resource")
		var second = other.source();

		var zippingStreamSource = new IStreamSource<Pair<T, U>, E>() {
			@Override
			public boolean tryAdvance(Consumer<? super Pair<T, U>> action) throws E {
				var firstElement = new AtomicReference<T>();
				var secondElement = new AtomicReference<U>();

				// Both sources are advanced on every call, even when the first is already
				// exhausted, so that unequal lengths can be detected.
				boolean hasFirst = first.tryAdvance(firstElement::set);
				boolean hasSecond = second.tryAdvance(secondElement::set);

				// Both ended on the same call, which is the normal end of the zipped stream.
				if (!hasFirst && !hasSecond) {
					return false;
				}

				if (hasFirst && hasSecond) {
					action.accept(new Pair<>(firstElement.get(), secondElement.get()));
					return true;
				}

				// Example: with 2 and 3 elements, the third call gets only the second source's
				// element (which is consumed) and throws here.
				throw new IllegalStateException("Zip: One stream has ended earlier than the other.");
			}

			@Override
			public Class<E> exceptionType() {
				// The exception type is taken from the first source only.
				return first.exceptionType();
			}

			@Override
			public void close() throws E {
				// The finally block closes the second source even when closing the first throws;
				// if both throw, the second exception is the one propagated.
				try {
					first.close();
				} finally {
					second.close();
				}
			}
		};

		return new DelegatingStreamWithException<>(zippingStreamSource);
	}

	@Override
	public IIteratorWithException<T, E> toIterator() {
		// Taking the source invalidates this stream; the iterator pulls one element at a time
		// through tryAdvance.
		var streamSource = source();

		return new IIteratorWithException<>() {

			// nextElement holds a fetched but not yet returned element; nextElementFetched says
			// whether tryAdvance has run for the current position, and hasNextElement holds its
			// result.
			private T nextElement = null;
			private boolean hasNextElement = false;
			private boolean nextElementFetched = false;
			private boolean closed = false;

			@Override
			public boolean hasNext() throws E {
				if (closed) {
					return false;
				}

				// Repeated hasNext calls fetch only once, so no element is skipped.
				if (!nextElementFetched) {
					fetchNext();
				}

				return hasNextElement;
			}

			@Override
			public T next() throws E {
				if (closed) {
					throw new NoSuchElementException("Iterator has been closed");
				}

				// A next call without a preceding hasNext fetches the element itself.
				if (!nextElementFetched) {
					fetchNext();
				}

				// Clearing the lookahead makes the following call fetch again; once the source is
				// exhausted, the value returned here is null.
				var element = nextElement;
				nextElement = null;
				nextElementFetched = false;
				return element;
			}

			@Override
			public void close() throws E {
				// closed is set before closing the source, so a second close does nothing even if
				// the first one threw.
				if (!closed) {
					closed = true;
					streamSource.close();
				}
			}

			private void fetchNext() throws E {
				// The AtomicReference serves as a holder the lambda can write to; whether an
				// element exists is taken from tryAdvance's result, so a null element is still
				// reported as present.
				var ref = new AtomicReference<T>();
				hasNextElement = streamSource.tryAdvance(ref::set);
				if (hasNextElement) {
					nextElement = ref.get();
				} else {
					nextElement = null;
				}

				nextElementFetched = true;
			}
		};
	}

	@Override
	public IStreamWithException<T, E> afterTerminal(RunnableWithException<? extends E> terminalHandler) {
		invalidationSupport.invalidate();
		// The handler becomes a close handler, so it runs when the delegate is closed, which
		// terminateWithResult does after every terminal operation.
		return new DelegatingStreamWithException<>(delegate.onClose(Unchecked.runnable(terminalHandler)), exceptionType);
	}

	@Override
	public Object[] toArray() throws E {
		return terminateWithResult(delegate::toArray);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T[] toArray(IntFunction<T[]> generator) throws E {
		return terminateWithResult(() -> delegate.toArray(generator));
	}

	@Override
	public void forEach(ConsumerWithException<? super T, ? extends E> action) throws E {
		terminateWithResult(() -> {
			// forEach has no result, so null is returned only to fit the Supplier shape.
			delegate.forEach(Unchecked.consumer(action));
			return null;
		});
	}

	@Override
	public T reduce(T identity, BiFunctionWithException<T, T, T, ? extends E> accumulator) throws E {
		// The method reference adapts the wrapped BiFunction to the BinaryOperator that
		// Stream.reduce expects.
		return terminateWithResult(() -> delegate.reduce(identity, Unchecked.biFunction(accumulator)::apply));
	}

	@Override
	public Optional<T> reduce(BiFunctionWithException<T, T, T, ? extends E> accumulator) throws E {
		return terminateWithResult(() -> delegate.reduce(Unchecked.biFunction(accumulator)::apply));
	}

	@Override
	public <U> U reduce(U identity, BiFunctionWithException<U, ? super T, U, ? extends E> accumulator,
			BiFunctionWithException<U, U, U, ? extends E> combiner) throws E {
		// Only the combiner needs the method reference; the accumulator is already a BiFunction.
		return terminateWithResult(() -> delegate.reduce(identity, Unchecked.biFunction(accumulator),
				Unchecked.biFunction(combiner)::apply));
	}

	@Override
	public <R> R collect(SupplierWithException<R, ? extends E> supplier,
			BiConsumerWithException<R, ? super T, ? extends E> accumulator,
			BiConsumerWithException<R, R, ? extends E> combiner) throws E {
		return terminateWithResult(() -> delegate.collect(Unchecked.supplier(supplier),
				Unchecked.biConsumer(accumulator), Unchecked.biConsumer(combiner)));
	}

	@Override
	public <R, A> R collect(ICollectorWithException<? super T, A, R, ? extends E> collector) throws E {
		// The collector adapter wraps each of the collector's functions and their retrieval as
		// well.
		return terminateWithResult(() -> delegate.collect(Unchecked.collector(collector)));
	}

	@Override
	public Optional<T> min(Comparator<? super T> comparator) throws E {
		// The comparator cannot throw E, so it is passed through unwrapped.
		return  terminateWithResult(() -> delegate.min(comparator));
	}

	@Override
	public Optional<T> max(Comparator<? super T> comparator) throws E {
		return terminateWithResult(() -> delegate.max(comparator));
	}

	@Override
	public long count() throws E {
		return terminateWithResult(delegate::count);
	}

	@Override
	public boolean anyMatch(PredicateWithException<? super T, ? extends E> predicate) throws E {
		return terminateWithResult(() -> delegate.anyMatch(Unchecked.predicate(predicate)));
	}

	@Override
	public boolean allMatch(PredicateWithException<? super T, ? extends E> predicate) throws E {
		return terminateWithResult(() -> delegate.allMatch(Unchecked.predicate(predicate)));
	}

	@Override
	public boolean noneMatch(PredicateWithException<? super T, ? extends E> predicate) throws E {
		return terminateWithResult(() -> delegate.noneMatch(Unchecked.predicate(predicate)));
	}

	@Override
	public Optional<T> findFirst() throws E {
		return terminateWithResult(delegate::findFirst);
	}

	@Override
	public Optional<T> findAny() throws E {
		return terminateWithResult(delegate::findAny);
	}

	@SuppressWarnings("resource")
	@Override
	public IStreamSource<T, E> source() {
		// Stream.spliterator is itself a terminal operation; the delegate is not closed here but
		// when the returned source is closed.
		invalidationSupport.invalidate();

		var spliterator = delegate.spliterator();

		return new SpliteratorBasedStreamSource<>(spliterator, delegate::close, exceptionType);
	}

	/**
	 * Terminates the stream and returns the result.
	 */
	@SuppressWarnings("resource")
	private <R> R terminateWithResult(Supplier<R> resultProvider) throws E {
		// Invalidation happens first, so a reused instance fails before the delegate is touched.
		invalidationSupport.invalidate();

		// Remembers the primary failure so that a failure while closing can be attached to it
		// instead of replacing it.
		InternalException suppressing = null;

		try {
			return resultProvider.get();
		} catch (InternalException e) {
			suppressing = e;
			// unwrapAndThrow always throws; the return only satisfies the compiler. The finally
			// block still closes the delegate.
			return InternalException.unwrapAndThrow(e, exceptionType);
		} finally {
			// If both the operation and closing failed, closeDelegate rethrows the operation's
			// cause with the close cause suppressed, so the primary failure wins.
			closeDelegate(suppressing);
		}
	}


	/** Closes the delegate. */
	private void closeDelegate(@Nullable InternalException suppressing) throws E {
		try {
			// Stream.close runs all close handlers and throws the first failure with the others
			// suppressed; addSuppressed later flattens those wrappers.
			delegate.close();
		} catch (InternalException e) {
			if (suppressing != null) {
				InternalException.unwrapAndThrow(suppressing, exceptionType, e);
			} else {
				InternalException.unwrapAndThrow(e, exceptionType);
			}
		}
	}

	/**
	 * An exception thrown within the {@link Stream} wrappers. This way, internal checked exception wrapping can be done
	 * separately from merely wrapping user exceptions that would otherwise have to be re-wrapped later as well.
	 */
	private static final class InternalException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private InternalException(Throwable cause) {
			super(cause);
		}

		/**
		 * Never returns normally; the generic return type lets callers write it in a return
		 * statement. An InternalException is rethrown as is, so causes are never wrapped twice.
		 */
		private static <R> @NonNull R wrap(Throwable throwable) throws InternalException {
			if (throwable instanceof InternalException internalException) {
				throw internalException;
			}

			throw new InternalException(throwable);
		}

		private static <R, E extends Throwable> @NonNull R unwrapAndThrow(InternalException internalException,
				Class<E> throwableType) throws E {
			return unwrapAndThrow(internalException, throwableType, null);
		}

		@SuppressWarnings("unchecked")
		private static <R, E extends Throwable> @NonNull R unwrapAndThrow(InternalException internalException,
				Class<E> throwableType, @Nullable InternalException suppressed) throws E {
			// The cause, not the wrapper, is what the caller sees, so the wrapper's suppressed
			// exceptions are moved onto it.
			var cause = internalException.getCause();
			addSuppressed(cause, internalException, null);
			if (suppressed != null) {
				// The secondary failure contributes its cause and everything suppressed under it.
				addSuppressed(cause, suppressed, suppressed.getCause());
			}

			// Checked first, so when E is itself a runtime type it is still cast to E. All
			// wrapping sites catch Exception, so the cause is never an Error.
			if (throwableType.isInstance(cause)) {
				throw throwableType.cast(cause);
			}

			if (cause instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}

			// A checked cause of another type cannot be thrown as E, so it travels as the
			// suppressed exception of a ClassCastException.
			throw ExceptionUtils.withSuppressed(new ClassCastException("Checked Exception of type %s is different from the excepted Exception type %s"
					.formatted(cause.getClass(), throwableType)), cause);
		}

		/**
		 * Recurses through nested InternalException wrappers, adding their causes rather than the
		 * wrappers themselves.
		 */
		private static void addSuppressed(Throwable into, InternalException internalException,
				@Nullable Throwable suppressed) {
			if (suppressed != null) {
				into.addSuppressed(suppressed);
			}

			for (var furtherSuppressed : internalException.getSuppressed()) {
				if (furtherSuppressed instanceof InternalException suppressedInternalException) {
					addSuppressed(into, suppressedInternalException, suppressedInternalException.getCause());
				} else {
					into.addSuppressed(furtherSuppressed);
				}
			}
		}

	}

	/** A {@link IStreamSource} based on a {@link Spliterator}. */
	private record SpliteratorBasedStreamSource<T, E extends Exception>(Spliterator<T> spliterator, Runnable onClose,
			Class<E> exceptionType) implements IStreamSource<T, E> {

		/**
		 * The spliterator comes from a pipeline whose failures are InternalException; each call
		 * here turns them back into E or runtime exceptions.
		 */
		@Override
		public boolean tryAdvance(Consumer<? super T> action) throws E {
			try {
				return spliterator.tryAdvance(action);
			} catch (InternalException ex) {
				return InternalException.unwrapAndThrow(ex, exceptionType);
			}
		}

		@Override
		public void close() throws E {
			try {
				// For sources made by source(), this is the delegate's close, which runs all
				// registered close handlers.
				onClose.run();
			} catch (InternalException e) {
				InternalException.unwrapAndThrow(e, exceptionType);
			}
		}

		@Override
		public long estimateSize() throws E {
			try {
				return spliterator.estimateSize();
			} catch (InternalException e) {
				return InternalException.unwrapAndThrow(e, exceptionType);
			}
		}

		@SuppressWarnings("unused")
		@Override
		public long getExactSizeIfKnown() throws E {
			try {
				return spliterator.getExactSizeIfKnown();
			} catch (InternalException e) {
				return InternalException.unwrapAndThrow(e, exceptionType);
			}
		}

		@Override
		public int characteristics() throws E {
			try {
				return spliterator.characteristics();
			} catch (InternalException e) {
				return InternalException.unwrapAndThrow(e, exceptionType);
			}
		}

		@SuppressWarnings({"rawtypes", "unchecked"})
		@Override
		public Comparator<? super T> getComparator() {
			return spliterator.getComparator();
		}

	}

	/** A {@link Spliterator} based on an {@link IStreamSource}. */
	@SuppressWarnings("deprecation")
	private record StreamSourceSpliterator<R, E extends Exception>(IStreamSource<R, E> source)
			implements Spliterator<R> {

		@Override
		public boolean tryAdvance(Consumer<? super R> action) {
			// Any Exception, runtime ones included, is wrapped so that terminateWithResult can
			// unwrap it uniformly.
			try {
				return source.tryAdvance(action);
			} catch (Exception ex) {
				return InternalException.wrap(ex);
			}
		}

		@Override
		public Spliterator<R> trySplit() {
			// Never splits, so the whole source is traversed by a single tryAdvance loop.
			return null;
		}

		@Override
		public long estimateSize() {
			try {
				return source.estimateSize();
			} catch (Exception ex) {
				return InternalException.wrap(ex);
			}
		}

		@Override
		public int characteristics() {
			try {
				return source.characteristics();
			} catch (Exception ex) {
				return InternalException.wrap(ex);
			}
		}

		@Override
		public long getExactSizeIfKnown() {
			try {
				return source.getExactSizeIfKnown();
			} catch (Exception ex) {
				return InternalException.wrap(ex);
			}
		}

		@Override
		public Comparator<? super R> getComparator() {
			return source.getComparator();
		}

	}

	/**
	 * Invalidation support.
	 */
	private static final class InvalidationSupport {

		/** Indicates whether the stream has been invalidated. */
		private final AtomicBoolean invalidated = new AtomicBoolean();

		/**
		 * Invalidates the stream.
		 */
		private void invalidate() {
			// getAndSet makes the check and the marking one atomic step, so even under concurrent
			// use only the first call passes.
			if (invalidated.getAndSet(true)) {
				throw new IllegalStateException("Already invalidated");
			}
		}

	}

	/**
	 * Unchecks delegates to standard Java interfaces.
	 */
	private static final class Unchecked {

		/**
		 * Block instantiation.
		 */
		private Unchecked() {
			// Throwing here also stops instantiation by reflection.
			throw new AssertionError("Utility class");
		}

		/**
		 * Creates a standard {@link Predicate} from a {@link PredicateWithException}.
		 */
		private static <T, E extends Exception> Predicate<T> predicate(
				final PredicateWithException<? super T, ? extends E> predicateWithException) {
			// Each adapter below catches any Exception from the wrapped function and rethrows it
			// through InternalException.wrap.
			return e -> {
				try {
					return predicateWithException.test(e);
				} catch (Exception ex) {
					return InternalException.wrap(ex);
				}
			};
		}

		/**
		 * Creates a standard {@link Function} from a {@link FunctionWithException}.
		 */
		@SuppressWarnings("unchecked")
		private static <T, R, E extends Exception> Function<T, R> function(
				final FunctionWithException<? super T, ? extends R, ? extends E> functionWithException) {
			return e -> {
				try {
					return functionWithException.apply(e);
				} catch (Exception ex) {
					return InternalException.wrap(ex);
				}
			};
		}

		/**
		 * Creates a standard {@link BiFunction} from a {@link BiFunctionWithException}.
		 */
		@SuppressWarnings("unchecked")
		private static <T1, T2, R, E extends Exception> BiFunction<T1, T2, R> biFunction(
				final BiFunctionWithException<? super T1, ? super T2, ? extends R, ? extends E> biFunctionWithException) {
			return (e1, e2) -> {
				try {
					return biFunctionWithException.apply(e1, e2);
				} catch (Exception ex) {
					return InternalException.wrap(ex);
				}
			};
		}

		/**
		 * Creates a standard {@link Consumer} from a {@link ConsumerWithException}.
		 */
		private static <T, E extends Exception> Consumer<T> consumer(
				final ConsumerWithException<? super T, ? extends E> consumerWithException) {
			return e -> {
				try {
					consumerWithException.accept(e);
				} catch (Exception ex) {
					// wrap always throws, so its result does not need to be returned here.
					InternalException.wrap(ex);
				}
			};
		}

		/**
		 * Creates a standard {@link Runnable} from a {@link RunnableWithException}.
		 */
		private static <E extends Exception> Runnable runnable(
				final RunnableWithException<? extends E> runnableWithException) {
			return () -> {
				try {
					runnableWithException.run();
				} catch (Exception ex) {
					InternalException.wrap(ex);
				}
			};
		}

		/**
		 * Creates a standard {@link BiConsumer} from a {@link BiConsumerWithException}.
		 */
		private static <T1, T2, E extends Exception> BiConsumer<T1, T2> biConsumer(
				final BiConsumerWithException<? super T1, ? super T2, ? extends E> biConsumerWithException) {
			return (e1, e2) -> {
				try {
					biConsumerWithException.accept(e1, e2);
				} catch (Exception ex) {
					InternalException.wrap(ex);
				}
			};
		}

		/**
		 * Creates a standard {@link Supplier} from a {@link SupplierWithException}.
		 */
		@SuppressWarnings("unchecked")
		private static <R, E extends Exception> Supplier<R> supplier(
				final SupplierWithException<R, ? extends E> supplierWithException) {
			return () -> {
				try {
					return supplierWithException.get();
				} catch (Exception ex) {
					return InternalException.wrap(ex);
				}
			};
		}

		/**
		 * Creates a standard {@link Collector} from an {@link ICollectorWithException}.
		 */
		private static <T, A, R, E extends Exception> Collector<T, A, R> collector(
				ICollectorWithException<? super T, A, R, ? extends E> collectorWithException) {
			return new Collector<T, A, R>() {
				@Override
				public Supplier<A> supplier() {
					// Getting the collector's function may itself throw, so that call is wrapped
					// and run at once, and the function it returns is then wrapped too.
					return Unchecked.supplier(Unchecked.supplier(collectorWithException::supplier).get());
				}

				@Override
				public BiConsumer<A, T> accumulator() {
					return Unchecked.biConsumer(Unchecked.supplier(collectorWithException::accumulator).get());
				}

				@Override
				public BinaryOperator<A> combiner() {
					return Unchecked.biFunction(Unchecked.supplier(collectorWithException::combiner).get())::apply;
				}

				@Override
				public Function<A, R> finisher() {
					return Unchecked.function(Unchecked.supplier(collectorWithException::finisher).get());
				}

				@Override
				public Set<Characteristics> characteristics() {
					// The characteristics are passed through without wrapping, since this call is
					// made outside the exception handling.
					return collectorWithException.characteristics();
				}
			};
		}

	}

}
