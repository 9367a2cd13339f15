package com.melnevo.ide.commons.plugin;

/**
 * Gives access to the services of the plug-in. Each IDE provides one registry that creates and holds all services.
 */
public interface IServiceRegistry {

	/**
	 * Returns the service registered for the given service interface (or class).
	 *
	 * @throws IllegalArgumentException if no service is registered for it.
	 */
	<T extends IPluginService> T getService(Class<T> clazz);
}
