package org.solmerio.engine.core.driver.error;

/** The kinds of errors the driver reports when loading, declaring or running processors. */
public enum EDriverExceptionType {

	/** No processor class of the requested name exists. */
	PROCESSOR_CLASS_NOT_FOUND,

	/** The class is no valid processor (annotation, interface, constructor or parameters). */
	ILLEGAL_PROCESSOR_CLASS,

	/** A value is given for a parameter or attribute the processor does not have. */
	UNKNOWN_PARAMETER,

	/** A required parameter or attribute is not given. */
	MISSING_PARAMETER,

	/** A parameter occurs more often than allowed. */
	TOO_MANY_OCCURRENCES,

	/** A value cannot be used for the type of its attribute. */
	ILLEGAL_VALUE,

	/** The environment of the execution (e.g. the temporary directory) is not usable. */
	ENVIRONMENT_ERROR
}
