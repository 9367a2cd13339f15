package org.solmerio.lib.commons.enums;

import java.util.Collection;
import java.util.EnumSet;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for enums. */
public final class EnumUtils {

	/** Utility class, not to be instantiated. */
	private EnumUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the constant of the given enum whose name equals the given name ignoring case, or null if there is none
	 * (or the name is null).
	 */
	public static <T extends Enum<T>> T valueOfIgnoreCase(Class<T> enumType, String name) {
		if (name == null) {
			return null;
		}
		for (T constant : enumType.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constant of the given enum with exactly the given name, or null if there is none (or the name is null). */
	public static <T extends Enum<T>> T valueOf(Class<T> enumType, String name) {
		if (name == null) {
			return null;
		}
		for (T constant : enumType.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constants of the given enum with the given names; names without constant are ignored. */
	public static <T extends Enum<T>> EnumSet<T> valuesOf(Class<T> enumType, Collection<String> names) {
		EnumSet<T> result = EnumSet.noneOf(enumType);
		for (String name : names) {
			T constant = valueOf(enumType, name);
			if (constant != null) {
				result.add(constant);
			}
		}
		return result;
	}
}
