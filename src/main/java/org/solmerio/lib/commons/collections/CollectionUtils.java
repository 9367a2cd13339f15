package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import com.google.common.collect.Iterators;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import java.util.function.Supplier;

/** Utility methods for collections. */
public final class CollectionUtils {

	/** Utility class, not to be instantiated. */
	private CollectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the value of the key in the map; if there is none, computes it with the function, stores and returns
	 * it. Unlike {@link Map#computeIfAbsent}, the function may throw a checked exception, which is passed on (and
	 * nothing is stored).
	 */
	public static <K, V, E extends Exception> V computeIfAbsentWithException(Map<K, V> map, K key,
			FunctionWithException<? super K, ? extends V, E> function) throws E {
		V value = map.get(key);
		if (value == null) {
			value = function.apply(key);
			map.put(key, value);
		}
		return value;
	}

	/** Returns a read-only view of the given collection. */
	public static <T> UnmodifiableCollection<T> asUnmodifiable(Collection<T> collection) {
		return new UnmodifiableCollection<>(collection);
	}

	/** Returns a read-only view of the given list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Returns a read-only view of the given set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Returns a read-only view of the given map. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<K, V> map) {
		return new UnmodifiableMap<>(map);
	}

	/** Returns a new {@link HashSet} containing the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Returns whether the given collection is null or empty. */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns whether the map is null or empty. */
	public static boolean isNullOrEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** Returns an arbitrary element of the given collection (the first one it iterates), or null if it is empty. */
	public static <T> T getAny(Collection<T> collection) {
		Iterator<T> iterator = collection.iterator();
		if (!iterator.hasNext()) {
			return null;
		}
		return iterator.next();
	}

	/** Returns the last element of the given list, or null if it is empty. */
	public static <T> T getLast(List<T> list) {
		if (list.isEmpty()) {
			return null;
		}
		return list.get(list.size() - 1);
	}

	/** Returns a new list with all elements of the given list but the first one (empty for an empty list). */
	public static <T> List<T> getRest(List<T> list) {
		if (list.isEmpty()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(list.subList(1, list.size()));
	}

	/** Returns a new list with the elements of the given list in reverse order. */
	public static <T> List<T> reverse(List<T> list) {
		List<T> result = new ArrayList<>(list);
		Collections.reverse(result);
		return result;
	}

	/** Returns a new list with the given number of elements, element i being created by the given factory from i. */
	public static <T> ArrayList<T> repeat(IntFunction<? extends T> factory, int count) {
		ArrayList<T> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(factory.apply(i));
		}
		return result;
	}

	/** Returns a new array of the given element type containing the elements of the collection. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> collection, Class<T> type) {
		T[] array = (T[]) Array.newInstance(type, collection.size());
		return collection.toArray(array);
	}

	/** Returns a new list containing the elements of the collection mapped with the given function. */
	public static <T, R> List<R> map(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list containing the elements of the array mapped with the given function. */
	public static <T, R> List<R> map(T[] array, Function<? super T, ? extends R> mapper) {
		return map(Arrays.asList(array), mapper);
	}

	/**
	 * Returns a new map whose keys and values are those of the given map mapped with the given functions. If two keys
	 * are mapped to the same key, the entry iterated last wins.
	 */
	public static <K, V, K2, V2> Map<K2, V2> map(Map<K, V> map, Function<? super K, ? extends K2> keyMapper,
			Function<? super V, ? extends V2> valueMapper) {
		Map<K2, V2> result = new LinkedHashMap<>();
		for (Map.Entry<K, V> entry : map.entrySet()) {
			result.put(keyMapper.apply(entry.getKey()), valueMapper.apply(entry.getValue()));
		}
		return result;
	}

	/** Returns a new set containing the elements of the collection mapped with the given function. */
	public static <T, R> Set<R> mapToSet(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		Set<R> result = new HashSet<>();
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/**
	 * Returns a new list containing the distinct results of mapping the elements of the collection with the given
	 * function, in the order of their first occurrence.
	 */
	public static <T, R> List<R> mapDistinct(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		Set<R> seen = new HashSet<>();
		List<R> result = new ArrayList<>();
		for (T element : collection) {
			R mapped = mapper.apply(element);
			if (seen.add(mapped)) {
				result.add(mapped);
			}
		}
		return result;
	}

	/**
	 * Returns a new list containing the elements of the collection mapped with the given function, which may throw
	 * an exception.
	 */
	public static <T, R, E extends Exception> List<R> mapWithException(Collection<T> collection,
			org.solmerio.lib.commons.function.FunctionWithException<? super T, ? extends R, E> mapper) throws E {
		List<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list with the elements of the collection that match the given filter. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Returns a new list with the elements of the collection that match the given filter, mapped with the given
	 * function.
	 */
	public static <T, R> List<R> filterAndMap(Collection<T> collection, Predicate<? super T> filter,
			Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Returns a new list containing the elements of the collection in their natural order. */
	public static <T extends Comparable<? super T>> ArrayList<T> sort(Collection<T> collection) {
		ArrayList<T> result = new ArrayList<>(collection);
		result.sort(null);
		return result;
	}

	/** Returns a new list containing the elements of the collection in the order of the given comparator. */
	public static <T> ArrayList<T> sort(Collection<T> collection, Comparator<? super T> comparator) {
		ArrayList<T> result = new ArrayList<>(collection);
		result.sort(comparator);
		return result;
	}

	/** Sorts the given pair list in place by the natural order of its first elements (stable). */
	public static <S extends Comparable<? super S>, T> void sortByFirst(PairList<S, T> pairList) {
		pairList.sortByFirst(Comparator.naturalOrder());
	}

	/**
	 * Returns a comparator for lists that compares them element by element with the given comparator. If one list is
	 * a prefix of the other, the shorter one comes first.
	 */
	public static <T> Comparator<List<T>> getListComparator(Comparator<? super T> elementComparator) {
		return (list1, list2) -> {
			int commonSize = Math.min(list1.size(), list2.size());
			for (int i = 0; i < commonSize; i++) {
				int result = elementComparator.compare(list1.get(i), list2.get(i));
				if (result != 0) {
					return result;
				}
			}
			return Integer.compare(list1.size(), list2.size());
		};
	}

	/**
	 * Returns an iterator over the elements of all given iterables in the order of the given comparator. Each
	 * iterable must already be sorted by that comparator; they are merged lazily.
	 */
	public static <T> Iterator<T> sortedIterator(Comparator<? super T> comparator,
			Collection<? extends Iterable<? extends T>> sortedIterables) {
		List<Iterator<? extends T>> iterators = new ArrayList<>(sortedIterables.size());
		for (Iterable<? extends T> iterable : sortedIterables) {
			iterators.add(iterable.iterator());
		}
		return Iterators.mergeSorted(iterators, comparator);
	}

	/** Returns an empty, unmodifiable list. */
	public static <T> UnmodifiableList<T> emptyList() {
		return new UnmodifiableList<>(Collections.emptyList());
	}

	/** Returns a new set containing the elements of all given collections. */
	@SafeVarargs
	public static <T> HashSet<T> unionSet(Collection<? extends T>... collections) {
		HashSet<T> result = new HashSet<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns a new set containing the elements that are contained in both collections. */
	public static <T> HashSet<T> intersectionSet(Collection<T> collection1, Collection<? extends T> collection2) {
		HashSet<T> result = new HashSet<>(collection1);
		result.retainAll(new HashSet<>(collection2));
		return result;
	}

	/** Returns a new set containing the elements of the first collection that are in none of the others. */
	@SafeVarargs
	public static <T> HashSet<T> differenceSet(Collection<T> collection, Collection<? extends T>... others) {
		HashSet<T> result = new HashSet<>(collection);
		for (Collection<? extends T> other : others) {
			result.removeAll(new HashSet<>(other));
		}
		return result;
	}

	/**
	 * Returns whether the elements of the list, mapped with the given function, end with the given suffix.
	 */
	@SafeVarargs
	public static <T, S> boolean endsWith(List<T> list, Function<? super T, ? extends S> mapper, S... suffix) {
		if (suffix.length > list.size()) {
			return false;
		}
		int offset = list.size() - suffix.length;
		for (int i = 0; i < suffix.length; i++) {
			if (!Objects.equals(mapper.apply(list.get(offset + i)), suffix[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a list of pairs of the elements of both collections at the same position (in iteration order).
	 *
	 * @throws IllegalArgumentException
	 *             if the collections differ in size
	 */
	public static <S, T> List<Pair<S, T>> zip(Collection<S> firstCollection, Collection<T> secondCollection) {
		checkSameSize(firstCollection, secondCollection);
		List<Pair<S, T>> result = new ArrayList<>(firstCollection.size());
		Iterator<T> secondIterator = secondCollection.iterator();
		for (S first : firstCollection) {
			result.add(new Pair<>(first, secondIterator.next()));
		}
		return result;
	}

	/**
	 * Returns the results of the combiner applied to the elements of both collections at the same position (in
	 * iteration order).
	 *
	 * @throws IllegalArgumentException
	 *             if the collections differ in size
	 */
	public static <S, T, R> List<R> combine(Collection<S> firstCollection, Collection<T> secondCollection,
			BiFunction<? super S, ? super T, ? extends R> combiner) {
		checkSameSize(firstCollection, secondCollection);
		List<R> result = new ArrayList<>(firstCollection.size());
		Iterator<T> secondIterator = secondCollection.iterator();
		for (S first : firstCollection) {
			result.add(combiner.apply(first, secondIterator.next()));
		}
		return result;
	}

	/**
	 * Returns a map from the elements of the first list to the elements of the second list with the same index. If an
	 * element occurs several times in the first list, the last one wins.
	 *
	 * @throws IllegalArgumentException
	 *             if the lists differ in size
	 */
	public static <K, V> Map<K, V> zipAsMap(List<K> keys, List<V> values) {
		checkSameSize(keys, values);
		Map<K, V> result = new LinkedHashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			result.put(keys.get(i), values.get(i));
		}
		return result;
	}

	/** Returns a map of the given key-value pairs. If a key occurs several times, the last pair wins. */
	@SafeVarargs
	public static <K, V> Map<K, V> asMap(Pair<? extends K, ? extends V>... pairs) {
		return asMap(new LinkedHashMap<>(), pairs);
	}

	/** Puts the given key-value pairs into the map (later pairs override earlier ones) and returns it. */
	@SafeVarargs
	public static <K, V, M extends Map<K, V>> M asMap(M map, Pair<? extends K, ? extends V>... pairs) {
		for (Pair<? extends K, ? extends V> pair : pairs) {
			map.put(pair.getFirst(), pair.getSecond());
		}
		return map;
	}

	/** Performs the given action, which may throw an exception, for each element. */
	public static <T, E extends Exception> void forEach(Iterable<T> iterable,
			org.solmerio.lib.commons.function.ConsumerWithException<? super T, E> action) throws E {
		for (T element : iterable) {
			action.accept(element);
		}
	}

	/**
	 * Performs the given action on the elements of both collections with the same position.
	 *
	 * @throws IllegalArgumentException
	 *             if the collections differ in size
	 */
	public static <S, T> void forEach(Collection<S> collection1, Collection<T> collection2,
			BiConsumer<? super S, ? super T> action) {
		checkSameSize(collection1, collection2);
		Iterator<T> iterator2 = collection2.iterator();
		for (S element1 : collection1) {
			action.accept(element1, iterator2.next());
		}
	}

	/**
	 * Performs the given action, which may throw an exception, on the elements of both collections with the same
	 * position.
	 *
	 * @throws IllegalArgumentException
	 *             if the collections differ in size
	 */
	public static <S, T, E extends Exception> void forEachWithException(Collection<S> collection1,
			Collection<T> collection2, BiConsumerWithException<? super S, ? super T, E> action) throws E {
		checkSameSize(collection1, collection2);
		Iterator<T> iterator2 = collection2.iterator();
		for (S element1 : collection1) {
			action.accept(element1, iterator2.next());
		}
	}

	/** Throws an {@link IllegalArgumentException} if the collections differ in size. */
	private static void checkSameSize(Collection<?> collection1, Collection<?> collection2) {
		if (collection1.size() != collection2.size()) {
			throw new IllegalArgumentException("Collections must have the same size, but have " + collection1.size()
					+ " and " + collection2.size() + " elements");
		}
	}

	/** Returns an empty unmodifiable set. */
	public static <T> UnmodifiableSet<T> emptySet() {
		return new UnmodifiableSet<>(Collections.emptySet());
	}

	/** Returns an empty unmodifiable map. */
	public static <K, V> UnmodifiableMap<K, V> emptyMap() {
		return new UnmodifiableMap<>(Collections.emptyMap());
	}

	/** Returns a new set of the elements of the first set that are not in the second one. */
	public static <T> Set<T> subtract(Collection<T> collection, Collection<?> toRemove) {
		Set<T> result = new HashSet<>(collection);
		result.removeAll(toRemove);
		return result;
	}

	/** Returns a new array holding the elements of the first array followed by those of the second one. */
	public static <T> T[] concatenateArrays(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** Returns the given list, or an empty (unmodifiable) list for null. */
	public static <T> List<T> emptyIfNull(List<T> list) {
		if (list == null) {
			return emptyList();
		}
		return list;
	}

	/** Returns a new set containing the elements of all given collections. */
	public static <T> Set<T> unionSetAll(Collection<? extends Collection<? extends T>> collections) {
		Set<T> result = new HashSet<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns a new set of the elements of the collection that the predicate accepts. */
	public static <T> Set<T> filterToSet(Collection<T> collection, Predicate<? super T> predicate) {
		Set<T> result = new HashSet<>();
		for (T element : collection) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Removes the elements after the first {@code length} ones from the given list (in place). */
	public static <T> void truncateEnd(List<T> list, int length) {
		if (list.size() > length) {
			list.subList(Math.max(0, length), list.size()).clear();
		}
	}

	/** Returns the index of the first element the predicate accepts, or -1 if there is none. */
	public static <T> int indexOfFirstMatch(List<T> list, Predicate<? super T> predicate) {
		for (int i = 0; i < list.size(); i++) {
			if (predicate.test(list.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns a new list of the non-null elements of the given list. */
	public static <T> List<T> filterNullEntries(List<T> list) {
		List<T> result = new ArrayList<>();
		for (T element : list) {
			if (element != null) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a new list holding the elements of the first list followed by those of the second one. */
	public static <T> List<T> unionList(List<? extends T> first, List<? extends T> second) {
		List<T> result = new ArrayList<>(first);
		result.addAll(second);
		return result;
	}

	/** Returns a new list with the elements of all given lists, in their order. */
	@SafeVarargs
	public static <T> List<T> unionList(List<? extends T>... lists) {
		List<T> result = new ArrayList<>();
		for (List<? extends T> list : lists) {
			result.addAll(list);
		}
		return result;
	}

	/**
	 * A function that may throw a checked exception; a member type of this class for callers that refer to it as
	 * {@code CollectionUtils.FunctionWithException}.
	 */
	@FunctionalInterface
	public interface FunctionWithException<T, R, E extends Exception>
			extends org.solmerio.lib.commons.function.FunctionWithException<T, R, E> {
		// no additional members
	}

	/**
	 * A consumer that may throw a checked exception; a member type of this class for callers that refer to it as
	 * {@code CollectionUtils.ConsumerWithException}.
	 */
	@FunctionalInterface
	public interface ConsumerWithException<T, E extends Exception>
			extends org.solmerio.lib.commons.function.ConsumerWithException<T, E> {
		// no additional members
	}

	/**
	 * A supplier that may throw a checked exception; a member type of this class for callers that refer to it as
	 * {@code CollectionUtils.SupplierWithException}.
	 */
	@FunctionalInterface
	public interface SupplierWithException<T, E extends Exception>
			extends org.solmerio.lib.commons.function.SupplierWithException<T, E> {
		// no additional members
	}

	/**
	 * A bi-function that may throw a checked exception; a member type of this class for callers that refer to it as
	 * {@code CollectionUtils.BiFunctionWithException}.
	 */
	@FunctionalInterface
	public interface BiFunctionWithException<T, U, R, E extends Exception>
			extends org.solmerio.lib.commons.function.BiFunctionWithException<T, U, R, E> {
		// no additional members
	}

	/** A consumer that may throw two different checked exceptions. */
	@FunctionalInterface
	public interface ConsumerWithTwoExceptions<T, E1 extends Exception, E2 extends Exception> {

		/** Performs this operation on the given argument. */
		void accept(T t) throws E1, E2;
	}

	/** A consumer of two arguments that may throw two different checked exceptions. */
	@FunctionalInterface
	public interface BiConsumerWithTwoExceptions<T, U, E1 extends Exception, E2 extends Exception> {

		/** Performs this operation on the given arguments. */
		void accept(T t, U u) throws E1, E2;
	}

	/** Returns whether any element of the collection matches the predicate. */
	public static <T> boolean anyMatch(Collection<T> collection, Predicate<? super T> predicate) {
		return collection.stream().anyMatch(predicate);
	}

	/** Returns an unmodifiable hash set containing the given elements. */
	@SafeVarargs
	public static <T> UnmodifiableSet<T> asUnmodifiableHashSet(T... elements) {
		return asUnmodifiable(new HashSet<>(Arrays.asList(elements)));
	}

	/** Returns the sub list of the list starting at the given index (a view backed by the list). */
	public static <T> List<T> subListFrom(List<T> list, int fromIndex) {
		return list.subList(fromIndex, list.size());
	}

	/**
	 * Parses a value that lists several values separated by commas: the parts are split at commas that are not
	 * escaped with '\', unescaped, trimmed, and empty parts are dropped. Returns a new, modifiable list.
	 */
	public static List<String> parseMultiValueStringToList(String multiValueString) {
		List<String> result = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < multiValueString.length(); i++) {
			char character = multiValueString.charAt(i);
			if (character == '\\' && i + 1 < multiValueString.length()) {
				current.append(multiValueString.charAt(++i));
			} else if (character == ',') {
				addTrimmedIfNotEmpty(current.toString(), result);
				current.setLength(0);
			} else {
				current.append(character);
			}
		}
		addTrimmedIfNotEmpty(current.toString(), result);
		return result;
	}

	/** Parses each of the given values with {@link #parseMultiValueStringToList(String)} and joins the results. */
	public static List<String> parseMultiValueStringToList(List<String> multiValueStrings) {
		List<String> result = new ArrayList<>();
		for (String multiValueString : multiValueStrings) {
			result.addAll(parseMultiValueStringToList(multiValueString));
		}
		return result;
	}

	/** Adds the trimmed value to the list unless it is empty. */
	private static void addTrimmedIfNotEmpty(String value, List<String> list) {
		String trimmed = value.trim();
		if (!trimmed.isEmpty()) {
			list.add(trimmed);
		}
	}

	/** Returns whether all elements of the collection match the predicate (true for an empty collection). */
	public static <T> boolean allMatch(Collection<T> collection, Predicate<? super T> predicate) {
		return collection.stream().allMatch(predicate);
	}

	/** Sorts the pair list by its first elements with the given comparator. */
	public static <S, T> void sortByFirst(PairList<S, T> pairList, Comparator<? super S> comparator) {
		pairList.sortByFirst(comparator);
	}

	/** Returns the value, or a new empty value from the supplier if the value is <code>null</code>. */
	public static <T> T emptyIfNull(T value, Supplier<? extends T> emptySupplier) {
		if (value == null) {
			return emptySupplier.get();
		}
		return value;
	}

	/** Returns the elements of the collection as a new sorted, unmodifiable list. */
	public static <T extends Comparable<? super T>> List<T> asSortedUnmodifiableList(Collection<T> collection) {
		return Collections.unmodifiableList(sort(collection));
	}

	/** Returns the elements that occur more than once in the collection. */
	public static <T> Set<T> getDuplicates(Collection<T> elements) {
		Set<T> seen = new HashSet<>();
		Set<T> duplicates = new HashSet<>();
		for (T element : elements) {
			if (!seen.add(element)) {
				duplicates.add(element);
			}
		}
		return duplicates;
	}

	/** Returns the set of the string representations of the elements. */
	public static Set<String> toStringSet(Collection<?> collection) {
		Set<String> result = new HashSet<>();
		for (Object element : collection) {
			result.add(String.valueOf(element));
		}
		return result;
	}
}
