package org.solmerio.engine.index.dependencies.type;

import java.util.Objects;

/**
 * Special subtype of {@link MethodSignature} that indicates that a type has an
 * alias method that refers to a method in another type. An example for this are
 * typedefs for function pointers. This is also used to model unions of
 * function, i.e. multiple signatures with the same name.
 */
public class AliasMethodSignature extends MethodSignature {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** The type that contains the referenced method */
	public final String referencedType;

	/** The name of the method to refer to */
	public final String referencedMethod;

	/** Constructor */
	public AliasMethodSignature(String methodName, String referencedType, String referencedMethod) {
		super(methodName);
		this.referencedType = referencedType;
		this.referencedMethod = referencedMethod;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Adding the super hash keeps equal objects with equal hashes, because equals also
		// requires super.equals.
		return super.hashCode() + Objects.hash(referencedType, referencedMethod);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Comparing exact classes prevents an alias from equalling another MethodSignature subtype
		// with the same name.
		if (getClass() != obj.getClass())
			return false;
		AliasMethodSignature other = (AliasMethodSignature) obj;
		return Objects.equals(referencedType, other.referencedType)
				&& Objects.equals(referencedMethod, other.referencedMethod);
	}
}
