package org.solmerio.engine.architecture.format;

/** Whether a code mapping of a component adds the code it matches to the component or removes it. */
public enum ECodeMappingType {

	/** The matched code belongs to the component. */
	INCLUDE,

	/** The matched code does not belong to the component, even if an include mapping matches it. */
	EXCLUDE;
}
