package com.melnevo.ide.commons.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the registered plug-in services. A service is found under its own class and under every service interface
 * (a sub-interface of {@link IPluginService}) that it implements.
 */
public class ServiceRegistry implements IServiceRegistry {

	/** The services by the classes and interfaces they are found under. */
	private final Map<Class<?>, IPluginService> services = new HashMap<>();

	/**
	 * Registers the given service under its class and under all service interfaces it implements.
	 *
	 * @throws IllegalArgumentException if another service is already registered under one of these types.
	 */
	public synchronized void registerService(IPluginService service) {
		register(service.getClass(), service);
	}

	/** Registers the service under the given type and, recursively, under its supertypes that are services. */
	private void register(Class<?> type, IPluginService service) {
		if (type == null || type == IPluginService.class || !IPluginService.class.isAssignableFrom(type)) {
			return;
		}
		IPluginService existing = services.get(type);
		if (existing != null && existing != service) {
			throw new IllegalArgumentException("A service is already registered for " + type.getName() + ": "
					+ existing.getClass().getName());
		}
		services.put(type, service);
		register(type.getSuperclass(), service);
		for (Class<?> implementedInterface : type.getInterfaces()) {
			register(implementedInterface, service);
		}
	}

	@Override
	public synchronized <T extends IPluginService> T getService(Class<T> clazz) {
		IPluginService service = services.get(clazz);
		if (service == null) {
			throw new IllegalArgumentException("No service registered for " + clazz.getName());
		}
		return clazz.cast(service);
	}
}
