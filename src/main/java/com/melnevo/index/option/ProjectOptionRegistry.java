package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/**
 * A registry (singleton) of project options, which are stored within the project store (see
 * {@link ProjectOptionIndex}).
 */
public class ProjectOptionRegistry extends OptionRegistryBase {

	/** Singleton instance. */
	private static ProjectOptionRegistry instance;

	/** Returns the singleton instance. */
	public static synchronized ProjectOptionRegistry getInstance() {
		if (instance == null) {
			instance = new ProjectOptionRegistry();
		}
		return instance;
	}
}
