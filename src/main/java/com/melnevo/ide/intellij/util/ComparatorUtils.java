package com.melnevo.ide.intellij.util;

import java.util.Comparator;
import java.util.function.Function;

/**
 * This class provides utility function in order to create
 * {@link Comparator Comparators} with little effort.
 */
public class ComparatorUtils {

	/**
	 * This method is a generalized version of {@link Comparator#comparing(Function)}.
	 * While the provided method solely accepts a function to extract the comparable values,
	 * this method accepts also a function to compare the elements.
	 * <p>
	 * Consider the following code:
	 * <pre>{@code
	 * Comparator<Person> compareByName =
	 *         Comparator.comparing(Person::getName, String.CASE_INSENSITIVE_ORDER);
	 *
	 * Comparator<Person> compareByName =
	 *         ComparatorUtils.compareIf(Person.class, Person::getName,
	 *                                   String.CASE_INSENSITIVE_ORDER);}</pre>
	 * In contrast to the previous code, this function's implementation state that the comparison is
	 * solely executed for two elements of type {@link Person}.
	 * </p>
	 * @param requiredType Name of the {@link Class} that is accepted at all.
	 * @param compareElementSupplier {@link Function} to extract the object that should be compared.
	 * @param comparator {@link Comparator} to compare two values of the given type.
	 * @return a {@link Comparator} that can be used as in <code>Stream.sorted()</code>.
	 */
	public static <T, U> Comparator<Object> compareIf(Class<T> requiredType, Function<? super T, ? extends U> compareElementSupplier,
	                                                  Comparator<? super U> comparator) {
		// Elements are passed to the extractor only after both pass the type check, so the casts
		// below cannot fail.
		return (o1, o2) -> {
			if (requiredType.isInstance(o1) && requiredType.isInstance(o2)) {
				U e1 = compareElementSupplier.apply(requiredType.cast(o1));
				U e2 = compareElementSupplier.apply(requiredType.cast(o2));
				return comparator.compare(e1, e2);
			}
			// A pair in which either element is not of the required type compares as equal, so
			// such elements keep their relative order in a stable sort.
			return 0;
		};
	}
}
