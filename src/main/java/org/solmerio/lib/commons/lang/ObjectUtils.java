package org.solmerio.lib.commons.lang;

import java.util.function.IntSupplier;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for objects. */
public final class ObjectUtils {

	/** Utility class, not to be instantiated. */
	private ObjectUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the result of the first comparison that is not 0 (the comparisons are evaluated in
	 * order and only as far as needed), or 0 if all are 0.
	 */
	public static int compareInOrder(IntSupplier[] comparisons) {
		for (IntSupplier comparison : comparisons) {
			int result = comparison.getAsInt();
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
