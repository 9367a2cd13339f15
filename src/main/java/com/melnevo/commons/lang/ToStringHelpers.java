package com.melnevo.commons.lang;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.collect.Iterables;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers complementing Guava's {@link MoreObjects#toStringHelper}.
 */
public class ToStringHelpers {

	/**
	 * Creates a string helper using reflection, including fields and array/iterable elements.
	 */
	public static ToStringHelper toReflectiveStringHelper(Object self) {
		// Null input gives a helper labelled "null" rather than throwing.
		if (self == null) {
			return MoreObjects.toStringHelper("null");
		}
		ToStringHelper helper = MoreObjects.toStringHelper(self);

		Class<?> clazz = self.getClass();
		if (clazz.isArray()) {
			return addArrayElements(helper, self);
		} else if (Iterable.class.isAssignableFrom(clazz)) {
			// Iterables are copied to an array so both cases share element printing; each element
			// is added as an unnamed value.
			Object[] array = Iterables.toArray((Iterable<?>) self, Object.class);
			return addArrayElements(helper, array);
		} else {
			return addInstanceFields(helper, self);
		}
	}

	/**
	 * Adds all elements of an array as separate values.
	 */
	private static ToStringHelper addArrayElements(ToStringHelper helper, Object array) {
		int length = Array.getLength(array);
		for (int i = 0; i < length; i++) {
			Object element = Array.get(array, i);
			helper.addValue(element);
		}
		return helper;
	}

	/**
	 * Iterates over all (inherited) fields of `self` and adds them to the given {@link MoreObjects#toStringHelper}.
	 */
	private static ToStringHelper addInstanceFields(ToStringHelper helper, Object instance) {
		List<Field> allDeclaredFields = getAllProperInstanceFields(instance);
		// Sorting by name gives stable output, since getDeclaredFields has no guaranteed order;
		// same-named fields from superclasses both appear.
		allDeclaredFields.sort(Comparator.comparing(Field::getName));
		for (Field field : allDeclaredFields) {
			try {
				// setAccessible can throw InaccessibleObjectException under module restrictions,
				// which the catch below does not handle.
				field.setAccessible(true);
				String name = field.getName();
				Object value = field.get(instance);
				helper.add(name, value);
			} catch (IllegalArgumentException | IllegalAccessException ignored) {
				// fields that cannot be read are skipped
			}
		}
		return helper;
	}

	/**
	 * Returns all instance fields of the given object that are not synthetic or static, e.g. outer class references.
	 */
	private static List<Field> getAllProperInstanceFields(Object instance) {
		List<Field> declaredFields = new ArrayList<>();
		Class<?> clazz = instance.getClass();
		// Walks up to Object, so inherited private fields are included.
		do {
			for (Field field : clazz.getDeclaredFields()) {
				if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
					declaredFields.add(field);
				}
			}
			clazz = clazz.getSuperclass();
		} while (clazz != null);
		return declaredFields;
	}
}
