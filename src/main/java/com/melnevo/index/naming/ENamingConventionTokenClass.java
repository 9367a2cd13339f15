package com.melnevo.index.naming;

/**
 * The kinds of named code elements whose names are checked against a naming convention. The attribute name is the
 * attribute of the language's trigger parameter that holds the pattern (e.g. {@code java.types}).
 */
public enum ENamingConventionTokenClass {

	/** Packages or namespaces. */
	MODULES("modules"),

	/** Types, such as classes. */
	TYPES("types"),

	/** Methods and functions. */
	METHODS("methods"),

	/** Parameters of method definitions. */
	METHOD_PARAMETERS("parameters"),

	/** Attributes or fields. */
	ATTRIBUTES("attributes"),

	/** Variables declared at global level. */
	GLOBAL_VARIABLES("global-variables"),

	/** Variables declared in a method. */
	LOCAL_VARIABLES("local-variables"),

	/** Constants. */
	CONSTANTS("constants"),

	/** React functional components (JavaScript). */
	FUNCTIONAL_COMPONENTS("functional-components");

	/** The name of the parameter attribute holding the pattern. */
	private final String attributeName;

	/** Constructor. */
	ENamingConventionTokenClass(String attributeName) {
		this.attributeName = attributeName;
	}

	/** Returns the name of the parameter attribute holding the pattern. */
	public String getAttributeName() {
		return attributeName;
	}
}
