package org.solmerio.lib.commons.reflect;

import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A type given by a base class and, optionally, interfaces the type must also implement (as for a
 * type variable {@code <T extends A & I>}). Two class types are equal if they have the same base
 * class and the same interfaces.
 */
public class ClassType {

	/** The base class. */
	private final Class<?> baseClass;

	/** The additional interfaces. */
	private final Set<Class<?>> interfaces = new LinkedHashSet<>();

	/** Creates a class type for the given class with no additional interfaces. */
	public ClassType(Class<?> baseClass) {
		this.baseClass = baseClass;
	}

	/** Creates a class type for the given base class and additional interfaces. */
	public ClassType(Class<?> baseClass, Class<?>... interfaces) {
		this.baseClass = baseClass;
		this.interfaces.addAll(Arrays.asList(interfaces));
	}

	/** Returns the base class. */
	public Class<?> getBaseClass() {
		return baseClass;
	}

	/** Returns whether the type has additional interfaces besides its base class. */
	public boolean hasInterfaces() {
		return !interfaces.isEmpty();
	}

	/**
	 * Returns whether the given object is of this type. For a primitive base class, the
	 * corresponding wrapper objects are accepted.
	 */
	public boolean isInstance(Object object) {
		if (object == null) {
			return false;
		}
		Class<?> checkedClass = baseClass;
		if (checkedClass.isPrimitive()) {
			checkedClass = MethodType.methodType(checkedClass).wrap().returnType();
		}
		if (!checkedClass.isInstance(object)) {
			return false;
		}
		for (Class<?> iface : interfaces) {
			if (!iface.isInstance(object)) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ClassType)) {
			return false;
		}
		ClassType otherType = (ClassType) other;
		return baseClass.equals(otherType.baseClass) && interfaces.equals(otherType.interfaces);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return baseClass.hashCode() + 31 * interfaces.hashCode();
	}

	/** Returns the type in Java notation, e.g. {@code Base & IFoo}. */
	@Override
	public String toString() {
		if (interfaces.isEmpty()) {
			return baseClass.getName();
		}
		return baseClass.getName() + " & " + interfaces.stream().sorted(Comparator.comparing(Class::getName))
				.map(Class::getName).collect(Collectors.joining(" & "));
	}
}
