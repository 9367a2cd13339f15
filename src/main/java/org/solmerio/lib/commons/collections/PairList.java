package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * A list of pairs, stored as two parallel lists (one for the first and one for the second elements). This avoids
 * creating a {@link Pair} object per entry; pairs are only created when iterating or streaming.
 *
 * @param <S>
 *            the type of the first elements
 * @param <T>
 *            the type of the second elements
 */
public class PairList<S, T> implements Iterable<Pair<S, T>>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The first elements. */
	private final ArrayList<S> firstElements;

	/** The second elements, same size as {@link #firstElements}. */
	private final ArrayList<T> secondElements;

	/** Creates an empty list. */
	public PairList() {
		this(10);
	}

	/** Creates an empty list with the given initial capacity. */
	public PairList(int initialCapacity) {
		firstElements = new ArrayList<>(initialCapacity);
		secondElements = new ArrayList<>(initialCapacity);
	}

	/** Creates a list holding the pairs of the given list. */
	public PairList(PairList<? extends S, ? extends T> other) {
		this(other.size());
		for (int i = 0; i < other.size(); i++) {
			add(other.getFirst(i), other.getSecond(i));
		}
	}

	/** Creates a list holding the entries of the given map (keys as first, values as second elements). */
	public PairList(Map<S, T> map) {
		this(map.size());
		for (Map.Entry<S, T> entry : map.entrySet()) {
			add(entry.getKey(), entry.getValue());
		}
	}

	/** Creates a list holding the entries of the given map (keys as first, values as second elements). */
	public static <S, T> PairList<S, T> fromMap(Map<S, T> map) {
		return new PairList<>(map);
	}

	/**
	 * Creates a list pairing the elements of both lists by index.
	 *
	 * @throws IllegalArgumentException
	 *             if the lists differ in size
	 */
	public static <S, T> PairList<S, T> zip(List<S> firstElements, List<T> secondElements) {
		if (firstElements.size() != secondElements.size()) {
			throw new IllegalArgumentException("Lists must have the same size, but have " + firstElements.size()
					+ " and " + secondElements.size() + " elements");
		}
		PairList<S, T> result = new PairList<>(firstElements.size());
		result.firstElements.addAll(firstElements);
		result.secondElements.addAll(secondElements);
		return result;
	}

	/** Adds a pair to the end of the list. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Adds the pair if it is present. */
	public void addIfPresent(Optional<? extends Pair<? extends S, ? extends T>> pair) {
		pair.ifPresent(present -> add(present.getFirst(), present.getSecond()));
	}

	/** Adds all pairs of the given list to the end of this list. */
	public void addAll(PairList<? extends S, ? extends T> other) {
		firstElements.addAll(other.firstElements);
		secondElements.addAll(other.secondElements);
	}

	/** Adds a pair of the given first element with each of the given second elements to the end of the list. */
	public void addAll(S first, Collection<? extends T> seconds) {
		for (T second : seconds) {
			add(first, second);
		}
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstElements.size();
	}

	/** Returns whether the list contains no pairs. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Returns the first element of the pair at the given index. */
	public S getFirst(int index) {
		return firstElements.get(index);
	}

	/** Returns the second element of the pair at the given index. */
	public T getSecond(int index) {
		return secondElements.get(index);
	}

	/** Returns the index of the first pair whose first element equals the given one, or empty. */
	public Optional<Integer> indexOfFirst(S first) {
		int index = firstElements.indexOf(first);
		if (index < 0) {
			return Optional.empty();
		}
		return Optional.of(index);
	}

	/** Returns an unmodifiable view of the first elements. */
	public UnmodifiableList<S> getFirstList() {
		return CollectionUtils.asUnmodifiable(firstElements);
	}

	/** Returns the second elements as an unmodifiable list. */
	public UnmodifiableList<T> getSecondList() {
		return CollectionUtils.asUnmodifiable(secondElements);
	}

	/** Returns a new list containing the first elements. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a new list containing the second elements. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/**
	 * Returns a new list in which the first and second elements are mapped with the given functions.
	 */
	public <S2, T2, E extends Exception> PairList<S2, T2> mapWithException(
			FunctionWithException<? super S, ? extends S2, E> firstMapper,
			FunctionWithException<? super T, ? extends T2, E> secondMapper) throws E {
		PairList<S2, T2> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(firstMapper.apply(firstElements.get(i)), secondMapper.apply(secondElements.get(i)));
		}
		return result;
	}

	/** Sets the second element of the pair at the given index. */
	public void setSecond(int index, T second) {
		secondElements.set(index, second);
	}

	/** Removes all pairs. */
	public void clear() {
		firstElements.clear();
		secondElements.clear();
	}

	/** Returns a new list in which the first elements are mapped with the given function. */
	public <S2> PairList<S2, T> mapFirst(Function<? super S, ? extends S2> mapper) {
		PairList<S2, T> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(mapper.apply(firstElements.get(i)), secondElements.get(i));
		}
		return result;
	}

	/** Returns a new list in which the second elements are mapped with the given function. */
	public <T2, E extends Exception> PairList<S, T2> mapSecond(
			FunctionWithException<? super T, ? extends T2, E> mapper) throws E {
		PairList<S, T2> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(firstElements.get(i), mapper.apply(secondElements.get(i)));
		}
		return result;
	}

	/** Sorts the pairs with the given comparator (stable). */
	public void sort(Comparator<? super Pair<S, T>> comparator) {
		List<Pair<S, T>> pairs = stream().sorted(comparator).toList();
		clear();
		for (Pair<S, T> pair : pairs) {
			add(pair.getFirst(), pair.getSecond());
		}
	}

	/** Sorts the pairs by their first elements with the given comparator (stable). */
	void sortByFirst(Comparator<? super S> comparator) {
		Integer[] order = IntStream.range(0, size()).boxed().toArray(Integer[]::new);
		Arrays.sort(order, (i, j) -> comparator.compare(firstElements.get(i), firstElements.get(j)));
		List<S> sortedFirst = new ArrayList<>(size());
		List<T> sortedSecond = new ArrayList<>(size());
		for (int index : order) {
			sortedFirst.add(firstElements.get(index));
			sortedSecond.add(secondElements.get(index));
		}
		firstElements.clear();
		firstElements.addAll(sortedFirst);
		secondElements.clear();
		secondElements.addAll(sortedSecond);
	}

	/**
	 * Returns a map from the first to the second elements. If a first element occurs several times, the last pair
	 * wins.
	 */
	public Map<S, T> toMap() {
		Map<S, T> result = new LinkedHashMap<>();
		for (int i = 0; i < size(); i++) {
			result.put(firstElements.get(i), secondElements.get(i));
		}
		return result;
	}

	/** Returns a stream of the pairs (each a newly created {@link Pair}). */
	public Stream<Pair<S, T>> stream() {
		return IntStream.range(0, size()).mapToObj(i -> new Pair<>(firstElements.get(i), secondElements.get(i)));
	}

	/** Iterates the pairs (each a newly created {@link Pair}); the iterator does not support removal. */
	@Override
	public Iterator<Pair<S, T>> iterator() {
		return new Iterator<>() {

			/** Index of the next pair. */
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < size();
			}

			@Override
			public Pair<S, T> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				Pair<S, T> pair = new Pair<>(firstElements.get(index), secondElements.get(index));
				index++;
				return pair;
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof PairList<?, ?> other)) {
			return false;
		}
		return firstElements.equals(other.firstElements) && secondElements.equals(other.secondElements);
	}

	@Override
	public int hashCode() {
		return Objects.hash(firstElements, secondElements);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append("(").append(firstElements.get(i)).append(", ").append(secondElements.get(i)).append(")");
		}
		return builder.append("]").toString();
	}

	/** Returns a new list holding the single given pair. */
	public static <S, T> PairList<S, T> from(S first, T second) {
		PairList<S, T> result = new PairList<>();
		result.add(first, second);
		return result;
	}

	/** Calls the action for each pair, in order. */
	public void forEach(BiConsumer<? super S, ? super T> action) {
		for (int i = 0; i < size(); i++) {
			action.accept(getFirst(i), getSecond(i));
		}
	}
	/**
	 * Returns a new list in which each pair is mapped by the given functions (on
	 * the first and second element) to a new first and second element.
	 */
	public <S2, T2> PairList<S2, T2> map(BiFunction<? super S, ? super T, ? extends S2> firstMapper,
			BiFunction<? super S, ? super T, ? extends T2> secondMapper) {
		PairList<S2, T2> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(firstMapper.apply(firstElements.get(i), secondElements.get(i)),
					secondMapper.apply(firstElements.get(i), secondElements.get(i)));
		}
		return result;
	}

	/** Returns a collector that collects pairs into a pair list. */
	public static <S, T> Collector<Pair<S, T>, ?, PairList<S, T>> toPairList() {
		return Collector.of(PairList::new, (list, pair) -> list.add(pair.getFirst(), pair.getSecond()),
				(left, right) -> {
					left.addAll(right);
					return left;
				});
	}

	/** Returns a new list holding the pairs of this list that match the predicate, in their order. */
	public PairList<S, T> filter(BiPredicate<? super S, ? super T> predicate) {
		PairList<S, T> result = new PairList<>();
		for (int i = 0; i < size(); i++) {
			if (predicate.test(getFirst(i), getSecond(i))) {
				result.add(getFirst(i), getSecond(i));
			}
		}
		return result;
	}

	/** Returns whether any pair of this list matches the predicate. */
	public boolean anyMatch(BiPredicate<? super S, ? super T> predicate) {
		for (int i = 0; i < size(); i++) {
			if (predicate.test(getFirst(i), getSecond(i))) {
				return true;
			}
		}
		return false;
	}

	/** Returns a new list holding the pairs of this list in reverse order. */
	public PairList<S, T> reverse() {
		PairList<S, T> result = new PairList<>(size());
		for (int i = size() - 1; i >= 0; i--) {
			result.add(getFirst(i), getSecond(i));
		}
		return result;
	}

	/** Returns a new empty list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		return new PairList<>(0);
	}

	/** Returns the pairs of this list as a new list. */
	public List<Pair<S, T>> toList() {
		List<Pair<S, T>> result = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(new Pair<>(getFirst(i), getSecond(i)));
		}
		return result;
	}
}
