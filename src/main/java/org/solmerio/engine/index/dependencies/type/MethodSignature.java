package org.solmerio.engine.index.dependencies.type;

import java.io.Serializable;
import java.util.Objects;

/**
 * The signature of a method of a {@link Type}. This base class only knows the
 * method's name and kind; subclasses add details.
 */
public class MethodSignature implements Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** The kinds of methods. */
	public enum EMethodType {

		/** A normal method. */
		METHOD
	}

	/** The name of the method. */
	public final String methodName;

	/** The kind of the method. */
	public final EMethodType methodType;

	/** Creates the signature of a normal method with the given name. */
	public MethodSignature(String methodName) {
		this(methodName, EMethodType.METHOD);
	}

	/** Constructor. */
	public MethodSignature(String methodName, EMethodType methodType) {
		this.methodName = methodName;
		this.methodType = methodType;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(methodName, methodType);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MethodSignature)) {
			return false;
		}
		MethodSignature other = (MethodSignature) obj;
		return Objects.equals(methodName, other.methodName) && methodType == other.methodType;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return methodName;
	}
}
