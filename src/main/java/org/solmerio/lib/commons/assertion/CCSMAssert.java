package org.solmerio.lib.commons.assertion;

import java.util.Optional;
import java.util.function.Supplier;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Assertions for conditions that must hold if the code is correct (in contrast to checks of user input). A failed
 * assertion throws an {@link AssertionError}. Message suppliers are only evaluated if the assertion fails.
 */
public final class CCSMAssert {

	/** Utility class, not to be instantiated. */
	private CCSMAssert() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Fails with the given message. */
	public static void fail(String message) {
		throw new AssertionError(message);
	}

	/** Fails with the given message and cause. */
	public static void fail(String message, Throwable cause) {
		throw new AssertionError(message, cause);
	}

	/** Asserts that the condition is true. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			fail(message);
		}
	}

	/** Asserts that the condition is true; the message is only created on failure. */
	public static void isTrue(boolean condition, Supplier<String> messageSupplier) {
		if (!condition) {
			fail(messageSupplier.get());
		}
	}

	/** Asserts that the condition is false. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/** Asserts that the condition is false; the message is only created on failure. */
	public static void isFalse(boolean condition, Supplier<String> messageSupplier) {
		if (condition) {
			fail(messageSupplier.get());
		}
	}

	/** Asserts that the reference is not null. */
	public static void isNotNull(Object reference) {
		isNotNull(reference, "Reference must not be null");
	}

	/** Asserts that the reference is not null. */
	public static void isNotNull(Object reference, String message) {
		isTrue(reference != null, message);
	}

	/** Asserts that the reference is not null; the message is only created on failure. */
	public static void isNotNull(Object reference, Supplier<String> messageSupplier) {
		if (reference == null) {
			fail(messageSupplier.get());
		}
	}

	/** Asserts that the string is neither null nor empty. */
	public static void isNotEmpty(String string, String message) {
		isTrue(string != null && !string.isEmpty(), message);
	}

	/** Asserts that the collection is neither null nor empty. */
	public static void isNotEmpty(java.util.Collection<?> collection, String message) {
		isTrue(collection != null && !collection.isEmpty(), message);
	}

	/** Asserts that the object is an instance of the given class (null is none). */
	public static void isInstanceOf(Object object, Class<?> expectedClass) {
		if (!expectedClass.isInstance(object)) {
			fail("Expected an instance of " + expectedClass.getName() + " but got "
					+ (object == null ? "null" : "an instance of " + object.getClass().getName()));
		}
	}

	/** Asserts that the object is an instance of the given class (or null) and returns it cast to that class. */
	public static <T> T checkedCast(Object object, Class<T> targetClass) {
		if (object != null) {
			isInstanceOf(object, targetClass);
		}
		return targetClass.cast(object);
	}

	/**
	 * Asserts that the optional holds a value.
	 *
	 * @throws AssertionError
	 *             with the given message if it is empty
	 */
	public static void isPresent(Optional<?> optional, String message) {
		isTrue(optional.isPresent(), message);
	}
}
