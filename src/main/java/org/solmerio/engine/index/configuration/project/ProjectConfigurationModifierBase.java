package org.solmerio.engine.index.configuration.project;

/**
 * Base class for project configuration modifiers. By overriding different
 * methods, this class can change aspects of a project configuration.
 */
public abstract class ProjectConfigurationModifierBase {

	/**
	 * Called for each trigger of a project configuration. Subclasses can
	 * override this to return a modified trigger description. In the default
	 * implementation, this method simply returns null, which means that the
	 * trigger description is kept as-is.
	 */
	public String updateTrigger(String name, String description) {
		// Null means keep the description unchanged; an empty string would replace it.
		return null;
	}
}
