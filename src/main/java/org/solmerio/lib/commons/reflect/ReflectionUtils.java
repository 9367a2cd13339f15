package org.solmerio.lib.commons.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import java.util.LinkedHashSet;
import java.util.Set;

/** Utility methods for reflection. */
public final class ReflectionUtils {

	/** Utility class, not to be instantiated. */
	private ReflectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns all fields declared by the given class and its superclasses (of any visibility, including static
	 * ones), those of the class itself first.
	 */
	public static List<Field> getAllFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			fields.addAll(Arrays.asList(current.getDeclaredFields()));
		}
		return fields;
	}

	/**
	 * Returns the annotation of the given type present on the given class (see {@link Class#getAnnotation(Class)}), or
	 * null if there is none.
	 */
	public static <A extends Annotation> A getAnnotation(Class<?> type, Class<A> annotationType) {
		return type.getAnnotation(annotationType);
	}

	/** Returns whether the given object is an {@link Iterable} or an array. */
	public static boolean isIterable(Object object) {
		return object instanceof Iterable || (object != null && object.getClass().isArray());
	}

	/**
	 * Returns the given {@link Iterable} or array (also of primitives, whose elements are boxed) as {@link Iterable}.
	 *
	 * @throws IllegalArgumentException
	 *             if the object is neither (see {@link #isIterable(Object)})
	 */
	public static Iterable<?> asIterable(Object object) {
		if (object instanceof Iterable<?> iterable) {
			return iterable;
		}
		if (object == null || !object.getClass().isArray()) {
			throw new IllegalArgumentException("Object is neither iterable nor an array: " + object);
		}
		int length = Array.getLength(object);
		return new AbstractList<Object>() {

			@Override
			public Object get(int index) {
				return Array.get(object, index);
			}

			@Override
			public int size() {
				return length;
			}
		};
	}

	/** Returns the superclasses of the given class, nearest first (without the class itself). */
	public static List<Class<?>> getSuperClasses(Class<?> type) {
		List<Class<?>> result = new ArrayList<>();
		for (Class<?> superClass = type.getSuperclass(); superClass != null; superClass = superClass.getSuperclass()) {
			result.add(superClass);
		}
		return result;
	}

	/** Returns the given class followed by its superclasses, nearest first. */
	public static List<Class<?>> getBaseHierarchy(Class<?> type) {
		List<Class<?>> result = new ArrayList<>();
		result.add(type);
		result.addAll(getSuperClasses(type));
		return result;
	}

	/**
	 * Returns all interfaces the given class implements, directly or through its superclasses or other interfaces.
	 */
	public static Set<Class<?>> getAllInterfaces(Class<?> type) {
		Set<Class<?>> result = new LinkedHashSet<>();
		for (Class<?> current : getBaseHierarchy(type)) {
			for (Class<?> directInterface : current.getInterfaces()) {
				if (result.add(directInterface)) {
					result.addAll(getAllInterfaces(directInterface));
				}
			}
		}
		return result;
	}

	/**
	 * Returns the field with the given name declared by the class or one of its superclasses (the
	 * nearest one first), or null if there is none.
	 */
	public static Field getField(Class<?> type, String name) {
		for (Field field : getAllFields(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
}
