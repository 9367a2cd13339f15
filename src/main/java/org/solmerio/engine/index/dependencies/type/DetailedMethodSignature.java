/*
 * Extends the base method signature with modifiers, return type and parameters, and folds all
 * three into equality and hashing. Two instances are equal only if they have the exact same class,
 * the base signature accepts them, and all three details match.
 */
package org.solmerio.engine.index.dependencies.type;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Method signature with additional details: modifiers, return type and
 * parameters.
 */
public class DetailedMethodSignature extends MethodSignature {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Modifiers of this method */
	public final UnmodifiableList<ETokenType> modifiers;
	/** String of the return type. */
	public final String returnType;
	/** List of parameters. */
	public final UnmodifiableList<TypedVariable> parameters;

	public DetailedMethodSignature(String methodName, List<ETokenType> modifiers,
			String returnType, List<TypedVariable> parameters, EMethodType methodType) {
		super(methodName, methodType);
		// Both lists are wrapped with CollectionUtils.asUnmodifiable, so the public final fields
		// offer no mutating methods to callers.
		this.modifiers = CollectionUtils.asUnmodifiable(modifiers);
		this.returnType = returnType;
		this.parameters = CollectionUtils.asUnmodifiable(parameters);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Adds the hash of the three details to the superclass hash, matching equals, which
		// compares the same fields after super.equals.
		return super.hashCode() + Objects.hash(modifiers, parameters, returnType);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact class check stops a subclass or another signature subtype from equaling this
		// one, even if super.equals accepts it.
		if (getClass() != obj.getClass())
			return false;
		DetailedMethodSignature other = (DetailedMethodSignature) obj;
		// Objects.equals lets a null returnType match only another null.
		return Objects.equals(modifiers, other.modifiers) && Objects.equals(returnType, other.returnType)
				&& Objects.equals(parameters, other.parameters);
	}

}
