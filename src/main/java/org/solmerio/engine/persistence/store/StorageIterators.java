package org.solmerio.engine.persistence.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.FunctionWithTwoExceptions;

/** Utility methods for {@link StorageIterator} implementations. */
public class StorageIterators {

	/**
	 * A filter that provides access to a stateful reduction process for that filter. It is
	 * called for each element to allow a filter that logs a key by value in a map for
	 * example.
	 */
	@FunctionalInterface
	public static interface ReducingFilter<E, R> {

		/**
		 * Filter an element together with the provided reduction value. Example:
		 * 
		 * <pre>
		 * filter(element, toReduce) =&gt; new ReductionFilterResult(test(element), reduce(element, toReduce))
		 * </pre>
		 */
		ReductionFilterResult<R> filter(E object, R toReduce);

	}

	/** The result of a {@link ReducingFilter}. */
	public static record ReductionFilterResult<R>(boolean matches, R reducedTo) {
	}

	/** Maps an iterator into another while allowing the exception to change. */
	public static <T, M, E extends Exception> StorageIterator<M, E> mapSequentially(StorageIterator<T, E> input,
			FunctionWithTwoExceptions<T, M, StorageException, E> map) {
		// The mapping is applied lazily, one element per next call. hasNext never invokes it.
		return new StorageIterator<>() {

			@Override
			public boolean hasNext() throws StorageException, E {
				return input.hasNext();
			}

			@Override
			public M next() throws StorageException, E {
				return map.apply(input.next());
			}

		};
	}

	/** Zips two iterators into one. */
	public static <T1, T2, E extends Exception> StorageIterator<Pair<T1, T2>, E> zip(StorageIterator<T1, E> iterator1,
			StorageIterator<T2, E> iterator2) {
		return new StorageIterator<>() {

			@Override
			public boolean hasNext() throws StorageException, E {
				// Iteration stops as soon as either side is exhausted. Leftover elements of the
				// longer iterator are never read.
				return iterator1.hasNext() && iterator2.hasNext();
			}

			@Override
			public Pair<T1, T2> next() throws StorageException, E {
				// iterator1 is always advanced before iterator2.
				return Pair.createPair(iterator1.next(), iterator2.next());
			}

		};
	}

	/**
	 * Filter elements as they come which are built using an accumulation process. By
	 * keeping track of the next matching element and its reduced relation to previous
	 * elements the iterator can stop earlier than it otherwise would have.
	 */
	public static <T, R, E extends Exception> StorageIterator<T, E> filterOnReduce(StorageIterator<T, E> input,
			R initialValue, ReducingFilter<T, R> filter, @Nullable Function<R, Boolean> shouldTerminate) {
		return new StorageIterator<>() {

			// re-used variable for current state
			private R reduced = initialValue;

			// re-used variable for next element
			private T nextMatching = null;

			// is nextMatching valid?
			private boolean hasCachedNext = false;

			/**
			 * Since the fetching already requires a call to 'hasNext', we
			 * store the result for the next call to {@link StorageIterator#next()}.
			 */
			@Override
			public boolean hasNext() throws StorageException, E {
				// This is checked only when no match is cached. The reduced state already includes
				// any cached match, so a repeated hasNext before next must still report it.
				if (!hasCachedNext && shouldTerminate != null && shouldTerminate.apply(reduced)) {
					/**
					 * Can stop even if additional elements would match the filter.
					 */
					return false;
				}

				// The state is updated only by matching elements. Rejected elements are consumed
				// from the input but leave reduced unchanged.
				if (!hasCachedNext) {
					nextMatching = null;
					while (input.hasNext()) {
						/** Look for the next matching element. */
						T next = input.next();
						ReductionFilterResult<R> filterResult = filter.filter(next, reduced);
						if (filterResult.matches()) {
							reduced = filterResult.reducedTo();
							nextMatching = next;
							break;
						}
					}

					// This is set even when the input ran dry, so later calls return false without
					// touching the input again.
					hasCachedNext = true;
				}
				// Null doubles as the end marker, so the input must not yield a null element that
				// matches.
				return nextMatching != null;
			}

			@Override
			public T next() {
				// No fetching happens here. next must follow a hasNext that returned true;
				// otherwise it returns the previous element again, or null.
				hasCachedNext = false;
				return nextMatching;
			}

		};
	}

	/** Makes an iterator more blocky by pooling elements into a single list */
	public static <T, E extends Exception> StorageIterator<List<T>, E> makeBlockIterator(StorageIterator<T, E> input,
			int maxBlockLength) {
		// Every element costs 1, and a block closes only once the total exceeds the limit. For
		// example, maxBlockLength 3 gives blocks of 4 elements.
		return makeBlockIterator(input, element -> 1, maxBlockLength);
	}

	/** Makes an iterator more blocky by pooling elements into a single list */
	public static <T, E extends Exception> StorageIterator<List<T>, E> makeBlockIterator(StorageIterator<T, E> input,
			Function<T, Integer> elementCostsFunction, int maxCostsPerBlock) {
		return new StorageIterator<>() {

			@Override
			public boolean hasNext() throws StorageException, E {
				return input.hasNext();
			}

			@Override
			public List<T> next() throws StorageException, E {
				List<T> block = new ArrayList<>();

				int blockCosts = 0;
				while (hasNext()) {
					T element = input.next();
					block.add(element);
					blockCosts += elementCostsFunction.apply(element);
					// The element that pushes the total past the limit stays in this block. A
					// single element above the limit forms a block on its own, and an exhausted
					// input yields an empty list.
					if (blockCosts > maxCostsPerBlock) {
						break;
					}
				}

				return block;
			}

		};
	}

	/** Flattens out a block iterator. */
	public static <T, E extends Exception> StorageIterator<T, E> flattenIterator(StorageIterator<List<T>, E> input) {
		return new StorageIterator<>() {

			/** Not null once {@link #next()} has been called at least once */
			private @Nullable Iterator<T> activeBlock;

			@Override
			public boolean hasNext() throws StorageException, E {
				// Before the first next no block is open, so only the input decides.
				if (activeBlock == null) {
					return input.hasNext();
				}

				return activeBlock.hasNext() || input.hasNext();
			}

			@Override
			public T next() throws StorageException, E {
				// A new block is pulled only when the current one is used up. Input blocks must be
				// non-empty, because hasNext reports true for any pending block.
				if (activeBlock == null || (!activeBlock.hasNext())) {
					activeBlock = input.next().iterator();
				}

				return activeBlock.next();
			}

		};
	}

	/** Turns a Java {@link Iterable} into a StorageIterator. */
	public static <T, E extends Exception> StorageIterator<T, E> asStorageIterator(Iterable<T> iterable) {
		return new StorageIterator<>() {

			// The Java iterator is obtained once, when the wrapper is built, so the wrapper is
			// single-pass.
			private final Iterator<T> it = iterable.iterator();

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public T next() {
				return it.next();
			}

		};
	}

	/** Extracts all elements into a {@link List}. */
	public static <T, E extends Exception> List<T> toList(StorageIterator<T, E> input) throws StorageException, E {
		ArrayList<T> result = new ArrayList<>();
		while (input.hasNext()) {
			result.add(input.next());
		}

		return result;
	}

	/**
	 * Extract a part of the iterators elements into a {@link List}.
	 * 
	 * @param startIndex     the starting index
	 * @param maxNumElements the maximal number of elements to return; can be
	 *                       negative, in which case there is no limit
	 */
	public static <T, E extends Exception> List<T> extractSubList(StorageIterator<T, E> input, int startIndex,
			int maxNumElements) throws StorageException, E {
		int index = 0;
		List<T> result = new ArrayList<>();
		// A negative maxNumElements disables the limit. The limit counts only kept elements, so
		// startIndex 2 with max 3 reads up to 5 elements.
		while (input.hasNext() && (result.size() < maxNumElements || maxNumElements < 0)) {
			T element = input.next();

			// Elements before startIndex are still read from the input, then dropped.
			if (index >= startIndex) {
				result.add(element);
			}

			index++;
		}

		return result;
	}

}
