package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/**
 * A registry (singleton) of user options, which are stored per user within the global store (see
 * {@link UserOptionIndex}); the category of a user's options is the user name.
 */
public class UserOptionRegistry extends OptionRegistryBase {

	/** Singleton instance. */
	private static UserOptionRegistry instance;

	/** Returns the singleton instance. */
	public static synchronized UserOptionRegistry getInstance() {
		if (instance == null) {
			instance = new UserOptionRegistry();
		}
		return instance;
	}
}
