package org.solmerio.engine.core.stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Wrapper for {@link Spliterator} with exceptional throwing reporting. Indeed
 * almost all logic is the same, only handled via {@link Iterator}.
 *
 * @param <T> the type of elements emitted by the stream
 * @param <E> the type of exceptions thrown
 */
public interface IStreamSource<T, E extends Exception> extends AutoCloseable {

	/***************************** abstract methods *****************************/

	/**
	 * This method contains the main capability of the stream source: Get the next
	 * item(s) and pass to the action consumer. This has the same semantics as
	 * {@link Iterator#hasNext()} and {@link Iterator#next()}, but is more efficient
	 * as group elements can be processed at one time.
	 *
	 * @param action consumer to pass elements
	 * @return if there was an element processed
	 * @throws E also passed to consumer methods
	 */
	boolean tryAdvance(Consumer<? super T> action) throws E;

	/**
	 * Returns the exception type used by this stream source.
	 */
	Class<E> exceptionType();

	/***************************** defaulted methods *****************************/

	/**
	 * Closes this {@link IStreamSource}, releasing any underlying resources.
	 */
	@Override
	default void close() throws E {
		// nothing by default
	}

	/**
	 * Cannot have expensive computation. Returns {@link Long#MAX_VALUE} if not known.
	 *
	 * @throws E also passed to consumer methods
	 */
	default long estimateSize() throws E {
		// Long.MAX_VALUE is the "unknown" size, matching the Spliterator convention.
		return Long.MAX_VALUE;
	}

	/**
	 * Returns the exact known size if defined to be {@link Spliterator#SIZED}.
	 * Otherwise, it uses {@link #estimateSize()}.
	 *
	 * @return size of {@code -1} means unknown
	 * @throws E also passed to consumer methods
	 */
	default long getExactSizeIfKnown() throws E {
		// Without SIZED this reports -1 even if estimateSize() is overridden; with SIZED the
		// estimate is taken as exact.
		return (characteristics() & Spliterator.SIZED) == 0 ? -1L : estimateSize();
	}

	/**
	 * Return the complete set of characteristics of this stream. Must be constant.
	 * @apiNote may return {@link Spliterator#SUBSIZED}, then all operations MUST maintain
	 * stream integrity, e.g. by wrapping instead of inheriting (flat)map or peek operations
	 *
	 * @throws E also passed to consumer methods
	 */
	default int characteristics() throws E {
		return 0;
	}

	/**
	 * Return the comparator imposing the source order, if {@link Spliterator#SORTED}
	 * is an active characteristics. Otherwise must not be called.
	 *
	 * @throws IllegalStateException if call was not legal
	 */
	default Comparator<? super T> getComparator() {
		// Only sources reporting SORTED may override this; calling it otherwise always fails.
		throw new IllegalStateException();
	}

	/***************************** factories and adapters *****************************/

	/**
	 * Return a new {@link IStreamSource} for the given {@link Spliterator}.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofSpliterator(Spliterator<T> spliterator, Class<E> exceptionType) {
		// A null close handler makes close() a no-op.
		return IStreamSource.ofSpliterator(spliterator, null, exceptionType);
	}

	/**
	 * Return a new {@link IStreamSource} for the given {@link Spliterator}.
	 * Will call the close handler when the source is closed, for releasing underlying resources.
	 *
	 * @param <T> the type of elements emitted by the stream
	 * @param <E> the type of exceptions thrown
	 * @param spliterator to wrap
	 * @param onClose to run when this stream source is closed
	 * @return the new instance
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofSpliterator(
			Spliterator<T> spliterator, @Nullable RunnableWithException<E> onClose, Class<E> exceptionType) {
		CCSMAssert.isNotNull(spliterator, () -> String.format("Expected \"%s\" to be not null", "spliterator"));
		CCSMAssert.isNotNull(exceptionType, () -> String.format("Expected \"%s\" to be not null", "exceptionType"));
		// Every query is forwarded to the spliterator, so size, characteristics and comparator
		// stay consistent with it.
		return new IStreamSource<>() {
			@Override
			public boolean tryAdvance(Consumer<? super T> action) {
				return spliterator.tryAdvance(action);
			}

			@Override
			public void close() throws E {
				if (onClose != null) {
					// Runs on every close() call; the wrapper does not guard against closing
					// twice.
					onClose.run();
				}
			}

			@Override
			public Class<E> exceptionType() {
				return exceptionType;
			}

			@Override
			public long estimateSize() {
				return spliterator.estimateSize();
			}

			@Override
			public long getExactSizeIfKnown() {
				return spliterator.getExactSizeIfKnown();
			}

			@Override
			public int characteristics() {
				return spliterator.characteristics();
			}

			@Override
			public Comparator<? super T> getComparator() {
				return spliterator.getComparator();
			}
		};
	}

	/**
	 * Return a new {@link IStreamSource} for the given {@link Iterator}.
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterator(Iterator<T> iterator, Class<E> exceptionType) {
		return IStreamSource.ofIterator(iterator, null, exceptionType);
	}

	/**
	 * Return a new {@link IStreamSource} for the given {@link Iterator}.
	 * Will call the close handler when the source is closed, for releasing underlying resources.
	 *
	 * @param <T> the type of elements emitted by the stream
	 * @param <E> the type of exceptions thrown
	 * @param iterator to wrap
	 * @param onClose to run when this stream source is closed
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterator(
			Iterator<T> iterator, @Nullable RunnableWithException<E> onClose, Class<E> exceptionType) {
		CCSMAssert.isNotNull(iterator, () -> String.format("Expected \"%s\" to be not null", "iterator"));
		CCSMAssert.isNotNull(exceptionType, () -> String.format("Expected \"%s\" to be not null", "exceptionType"));
		// No size or characteristics are overridden, so this source reports unknown size and no
		// characteristics.
		return new IStreamSource<>() {

			@Override
			public boolean tryAdvance(Consumer<? super T> action) {
				// Each call emits at most one element, unlike a spliterator that may batch.
				boolean hadElement = iterator.hasNext();
				if (hadElement) {
					action.accept(iterator.next());
				}
				return hadElement;
			}

			@Override
			public void close() throws E {
				if (onClose != null) {
					onClose.run();
				}
			}

			@Override
			public Class<E> exceptionType() {
				return exceptionType;
			}
		};
	}

	/**
	 * Return a new {@link IStreamSource} for the given {@link Iterable}.
	 *
	 * @param <T> the type of elements emitted by the stream
	 * @param <E> the type of exceptions thrown
	 * @param iterable to wrap
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterable(Iterable<T> iterable, Class<E> exceptionType) {
		return IStreamSource.ofIterable(iterable, null, exceptionType);
	}

	/**
	 * Return a new {@link IStreamSource} for the given {@link Iterable}.
	 * Will call the close handler when the source is closed, for releasing underlying resources.
	 *
	 * @param <T> the type of elements emitted by the stream
	 * @param <E> the type of exceptions thrown
	 * @param iterable to wrap
	 * @param onClose to run when this stream source is closed
	 */
	static <T, E extends Exception> IStreamSource<T, E> ofIterable(
			Iterable<T> iterable, RunnableWithException<E> onClose, Class<E> exceptionType) {
		// The iterator is taken here, so the iterable is traversed once per created source, not
		// per stream operation.
		return IStreamSource.ofIterator(iterable.iterator(), onClose, exceptionType);
	}

	/**
	 * Return a new {@link IStreamSource} for the given variable elements.
	 *
	 * @param <T> the type of elements emitted by the stream
	 * @param <E> the type of exceptions thrown
	 * @param first to wrap
	 * @param further to wrap
	 */
	@SafeVarargs
	static <T, E extends Exception> IStreamSource<T, E> of(Class<E> exceptionType, T first, T... further) {
		return IStreamSource.of(exceptionType, null, first, further);
	}

	/**
	 * Return a new {@link IStreamSource} for the given variable elements.
	 * Will call the close handler when the source is closed, for releasing underlying resources.
	 *
	 * @param <T> the type of elements emitted by the stream
	 * @param <E> the type of exceptions thrown
	 * @param first to wrap
	 * @param further to wrap
	 * @param onClose to run when this stream source is closed
	 */
	@SafeVarargs
	static <T, E extends Exception> IStreamSource<T, E> of(
			Class<E> exceptionType, RunnableWithException<E> onClose, T first, T... further) {

		// Yields first, then each element of further in order; e.g. of(t, a, b) emits t, a, b.
		Iterator<T> iter = new Iterator<>() {

			/** -1 for "prepare first element", 0+ for inner array offsets **/
			int index = -1;

			@Override
			public boolean hasNext() {
				// With index -1 this is true even for an empty further array, so first is always
				// emitted, even when null.
				return index < further.length;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// The first call switches index from -1 to 0 so the next call reads further[0].
				if (index < 0) {
					index = 0;
					return first;
				}
				return further[index++];
			}

		};

		return IStreamSource.ofIterator(iter, onClose, exceptionType);
	}

	/**
	 * Return a new {@link IStreamSource} that will be fetched lazily.
	 *
	 * @param <T> the type of elements emitted by the stream
	 * @param <E> the type of exceptions thrown
	 * @param supplier to retrieve the delegate {@link IStreamSource}
	 * @param exceptionType to use
	 * @param characteristics to report without waiting for the real delegate
	 * @param exactSize to report in case of {@link Spliterator#SIZED}
	 * @param comparator to report in case of {@link Spliterator#SORTED}
	 */
	@SuppressWarnings("null") // assert definite-assignment
	static <T, E extends Exception> IStreamSource<T, E> lazySource(
			@NonNull SupplierWithException<@NonNull IStreamSource<T, E>, E> supplier,
			@NonNull Class<E> exceptionType, int characteristics, long exactSize, @Nullable Comparator<? super T> comparator) {
		CCSMAssert.isNotNull(supplier, () -> String.format("Expected \"%s\" to be not null", "supplier"));
		CCSMAssert.isNotNull(exceptionType, () -> String.format("Expected \"%s\" to be not null", "exceptionType"));

		// Defers creating the real source until elements are first needed, while answering size,
		// characteristics and comparator from the caller's values.
		class LazyStreamSource implements IStreamSource<T, E> {

			private final Class<E> exceptionType;

			/**
			 * Volatile because a null supplier marks the delegate as published; it is read without
			 * a lock in isInitialized().
			 */
			private volatile SupplierWithException<IStreamSource<T, E>, E> supplier;

			private IStreamSource<T, E> delegate;

			private LazyStreamSource(SupplierWithException<IStreamSource<T, E>, E> supplier, Class<E> exceptionType) {
				this.supplier = supplier;
				this.exceptionType = exceptionType;
			}

			private boolean isInitialized() {
				return supplier == null;
			}

			private IStreamSource<T, E> initDelegate() throws E {
				if (!isInitialized()) {
					synchronized (this) {
						if (!isInitialized()) {
							// Double-checked locking: delegate is written before the volatile
							// supplier is cleared, so threads that see null also see the delegate.
							delegate = Objects.requireNonNull(supplier.get(), "Supplier provided null result");
							// Clearing the supplier also releases its reference once the delegate
							// exists.
							supplier = null;
						}
					}
				}
				return delegate;
			}

			@Override
			public boolean tryAdvance(Consumer<? super T> action) throws E {
				return initDelegate().tryAdvance(action);
			}

			@Override
			public Class<E> exceptionType() {
				return exceptionType;
			}

			@Override
			public void close() throws E {
				// A source that was never advanced has no delegate, so closing it creates nothing
				// and closes nothing.
				if (isInitialized()) {
					delegate.close();
				}
			}

			@Override
			public long estimateSize() throws E {
				if (isInitialized()) {
					return delegate.estimateSize();
				}
				// use real data to not have to initialize the delegate
				// this can still get the wrong result if you wrap the stream,
				// but that would then also overwrite the characteristics
				if (hasCharacteristics(Spliterator.SIZED)) {
					return exactSize;
				}
				return Long.MAX_VALUE;
			}

			@Override
			public long getExactSizeIfKnown() throws E {
				if (isInitialized()) {
					return delegate.getExactSizeIfKnown();
				}
				// use real data to not have to initialize the delegate
				// this can still get the wrong result if you wrap the stream,
				// but that would then also overwrite the characteristics
				if (hasCharacteristics(Spliterator.SIZED)) {
					return exactSize;
				}
				return -1;
			}

			@Override
			public int characteristics() throws E {
				if (isInitialized()) {
					return delegate.characteristics();
				}
				// Before initialization the caller-supplied characteristics are reported
				// unchanged, so they must match the delegate's to keep answers constant.
				return characteristics;
			}

			@Override
			public Comparator<? super T> getComparator() {
				if (isInitialized()) {
					return delegate.getComparator();
				}
				// NOTE: same speedup logic as with size, the comparator must be provided by the caller
				if (hasCharacteristics(Spliterator.SORTED)) {
					// May be null if the caller passed SORTED without a comparator, matching
					// Spliterator's meaning of natural order.
					return comparator;
				}
				throw new IllegalStateException();
			}

			private boolean hasCharacteristics(int characteristic) {
				// All bits of the argument must be set, so combined masks test as a conjunction.
				return (characteristics & characteristic) == characteristic;
			}
		}

		return new LazyStreamSource(supplier, exceptionType);
	}

	/**
	 * Lazy implementation of {@link IStreamWithException#concat(IStreamWithException, Collection)} for an arbitrary number of streams.
	 */
	@SafeVarargs
	static <T, E extends Exception> IStreamSource<T, E> concat(IStreamSource<T, E> first, IStreamSource<T, E>... further) {
		CCSMAssert.isNotNull(first, () -> String.format("Expected \"%s\" to be not null", "first"));
		CCSMAssert.isNotNull(further, () -> String.format("Expected \"%s\" to be not null", "further"));
		return IStreamSource.concat(first, Arrays.asList(further));
	}

	/**
	 * Lazy implementation of {@link IStreamWithException#concat(IStreamWithException, Collection)} for a {@link Collection} of streams.
	 */
	static <T, E extends Exception> IStreamSource<T, E> concat(
			IStreamSource<T, E> first, Collection<IStreamSource<T, E>> further) {
		CCSMAssert.isNotNull(first, () -> String.format("Expected \"%s\" to be not null", "first"));
		CCSMAssert.isNotNull(further, () -> String.format("Expected \"%s\" to be not null", "further"));

		// first is placed at index 0 so elements come out in argument order, first before further.
		List<IStreamSource<T, E>> sources = new ArrayList<>(further.size() + 1);
		sources.add(first);
		sources.addAll(further);

		// The exception type is taken from first; further sources are assumed to share it.
		return new ConcatenatedStreamSource<>(sources, first.exceptionType());
	}

}
