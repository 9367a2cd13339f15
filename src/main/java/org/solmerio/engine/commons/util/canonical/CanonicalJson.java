package org.solmerio.engine.commons.util.canonical;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Comparator;

/**
 * Marks a collection property whose elements are written in a defined order
 * when serializing canonical JSON (see {@link CanonicalJsonModule}). Without it
 * collections keep their iteration order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface CanonicalJson {

	/** The order in which the elements of the collection are written. */
	OrderBy ordering();

	/**
	 * Describes the order of the elements: either by a list of their (JSON)
	 * properties, compared in the given order, or by a comparator class. Exactly
	 * one of the two must be given.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({})
	@interface OrderBy {

		/** Names of the element properties to compare by, in order of priority. */
		String[] properties() default {};

		/**
		 * Comparator class for the elements; needs a non-private no-args
		 * constructor.
		 */
		@SuppressWarnings("rawtypes")
		Class<? extends Comparator> comparator() default NoComparator.class;

		/** Marker for "no comparator given". Never instantiated. */
		abstract class NoComparator implements Comparator<Object> {

			/** Not instantiable. */
			private NoComparator() {
			}
		}
	}
}
