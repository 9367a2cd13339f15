package org.solmerio.engine.index.core.trigger;

/** Constants for triggers. */
public class TriggerConstants {

	/** {@value} */
	public static final String COMMIT_PARAMETER_NAME = "commit";

	/** {@value} */
	public static final String COMMIT_ATTRIBUTE_NAME = "value";

	/** {@value} */
	public static final String FULL_COMMIT_PARAMETER_NAME = COMMIT_PARAMETER_NAME
			+ "." + COMMIT_ATTRIBUTE_NAME;

	/** {@value} */
	public static final String PROJECT_NAME_PARAMETER_NAME = "projectname";

	/** {@value} */
	public static final String PROJECT_NAME_ATTRIBUTE_NAME = "autowired";

	/** {@value} */
	public static final String PROJECT_NAME_FULL_NAME = PROJECT_NAME_PARAMETER_NAME
			+ "." + PROJECT_NAME_ATTRIBUTE_NAME;

	/** Prefix for setting scheduling parameters */
	public static final String SCHEDULING_PARAMETER_PREFIX = "#!scheduling:";

	/** Prefix that is used to rename an index */
	public static final String INDEX_RENAME_PREFIX = "#!rename:";

	/** Prefix that is used to hide an index */
	public static final String INDEX_HIDE_PREFIX = "#!hide:";

}
