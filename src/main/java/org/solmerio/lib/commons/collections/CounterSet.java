package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Collection;
import java.util.Collections;
import java.io.PrintWriter;

/**
 * Counts occurrences of elements: maps each contained element to an integer count and keeps the total of all counts.
 *
 * @param <E>
 *            the type of the counted elements
 */
public class CounterSet<E> implements Serializable, Iterable<Pair<E, Integer>> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The count of each element. */
	private final Map<E, Integer> counts = new LinkedHashMap<>();

	/** The sum of all counts. */
	private int total = 0;

	/** Creates an empty counter set. */
	public CounterSet() {
		// nothing to initialize
	}

	/** Creates a counter set containing the given element with the given count. */
	public CounterSet(E element, int count) {
		inc(element, count);
	}

	/** Creates a counter set that counts each occurrence of the given elements once. */
	public CounterSet(Collection<? extends E> elements) {
		incAll(elements);
	}

	/** Returns a new, empty counter set. */
	public static <E> CounterSet<E> empty() {
		return new CounterSet<>();
	}

	/** Increases the count of the element by one and returns the new count. */
	public int inc(E element) {
		inc(element, 1);
		return counts.get(element);
	}

	/**
	 * Increases the count of the element by the given amount (which may be zero or negative). The element is contained
	 * afterwards, even if its count is zero.
	 */
	public void inc(E element, int amount) {
		counts.merge(element, amount, Integer::sum);
		total += amount;
	}

	/** Adds the counts of the given counter set to this one. */
	public void add(CounterSet<? extends E> other) {
		for (Map.Entry<? extends E, Integer> entry : other.counts.entrySet()) {
			inc(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the count of the element, 0 if it is not contained. */
	public int getValue(E element) {
		return counts.getOrDefault(element, 0);
	}

	/** Returns whether the element is contained. */
	public boolean contains(E element) {
		return counts.containsKey(element);
	}

	/** Removes the element and its count. */
	public void remove(E element) {
		Integer count = counts.remove(element);
		if (count != null) {
			total -= count;
		}
	}

	/** Removes all elements. */
	public void clear() {
		counts.clear();
		total = 0;
	}

	/** Returns whether no element is contained. */
	public boolean isEmpty() {
		return counts.isEmpty();
	}

	/** Returns a read-only view of the contained elements. */
	public UnmodifiableSet<E> getKeys() {
		return CollectionUtils.asUnmodifiable(counts.keySet());
	}

	/** Returns the contained elements ordered by their count, highest count first. */
	public List<E> getKeysByValueDescending() {
		List<E> keys = new ArrayList<>(counts.keySet());
		keys.sort(Comparator.comparing(this::getValue).reversed());
		return keys;
	}

	/** Returns the sum of all counts. */
	public int getTotal() {
		return total;
	}

	/** Returns a new map from the contained elements to their counts. */
	public Map<E, Integer> toMap() {
		return new HashMap<>(counts);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		return obj instanceof CounterSet<?> other && counts.equals(other.counts);
	}

	@Override
	public int hashCode() {
		return counts.hashCode();
	}

	@Override
	public String toString() {
		return counts.toString();
	}

	/** Increases the count of each of the elements by one (elements occurring twice by two). */
	public void incAll(Collection<? extends E> elements) {
		incAll(elements, 1);
	}

	/**
	 * Increases the count of each of the elements by the given amount; with amount zero, the
	 * elements are contained afterwards with their counts unchanged.
	 */
	public void incAll(Collection<? extends E> elements, int amount) {
		for (E element : elements) {
			inc(element, amount);
		}
	}

	/**
	 * Prints one line "element: count" per contained element to the writer, ordered by count
	 * (ascending or, if ascending is false, highest count first), and flushes the writer.
	 */
	public void printValueDistribution(PrintWriter writer, boolean ascending) {
		List<E> keys = getKeysByValueDescending();
		if (ascending) {
			Collections.reverse(keys);
		}
		for (E key : keys) {
			writer.println(key + ": " + getValue(key));
		}
		writer.flush();
	}

	/** Returns an iterator over the elements with their counts. */
	@Override
	public Iterator<Pair<E, Integer>> iterator() {
		return counts.entrySet().stream().map(entry -> new Pair<>(entry.getKey(), entry.getValue())).iterator();
	}
}
