package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.index.dependencies.type.Type;

/**
 * Interface for an environment that contains all types known to a certain module. Information from the project index as well as manually configured type types is unified by this
 * interface.
 */
public interface ITypeLookupEnvironment {

	/**
	 * Check whether a type with a given name exists.
	 * 
	 * @param typeName
	 *            the name of the type to be checked.
	 * @return true iff the type name is known to the project.
	 */
	boolean isKnownType(String typeName);

	/**
	 * Check whether a type with a given prefix exists.
	 * 
	 * @param prefix
	 *            the prefix of the type.
	 */
	boolean hasTypeWithPrefix(String prefix);

	/**
	 * Lookup a type by a type name.
	 * 
	 * @param qualifiedName
	 *            the fully qualified name.
	 * @return the type info, or <code>null</code> if type is unknown.
	 */
	Type lookupType(String qualifiedName);
}
