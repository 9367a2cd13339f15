package com.melnevo.ide.commons.plugin;

/**
 * Marker for the services of the plug-in. A service is registered with the {@link IServiceRegistry} and looked up
 * there by the interfaces it implements.
 */
public interface IPluginService {
	// marker interface
}
