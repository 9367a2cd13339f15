package org.solmerio.lib.commons.predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** Utility methods for predicates. */
public class PredicateUtils {

	/** Utility class. */
	private PredicateUtils() {
		// no instances
	}

	/** Returns the elements of the given collection that the predicate accepts, in iteration order. */
	public static <T> List<T> obtainContained(Collection<? extends T> elements, Predicate<? super T> predicate) {
		List<T> result = new ArrayList<>();
		for (T element : elements) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a predicate accepting exactly the elements the given predicate rejects. */
	public static <T> Predicate<T> not(Predicate<T> predicate) {
		return element -> !predicate.test(element);
	}
}
