// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.components;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.intellij.util.messages.MessageBus;

/** Holds the components of the application, a project or a module, registered by the host, and a message bus. */
public class ComponentManager {

	private final Map<Class<?>, Object> components = new HashMap<>();

	private final MessageBus messageBus = new MessageBus();

	/** Returns the component registered for the type, or null. */
	public synchronized <T> T getComponent(Class<T> type) {
		return type.cast(components.get(type));
	}

	/** Registers the component under the given type (done by the host). */
	public synchronized <T> void registerComponent(Class<T> type, T component) {
		components.put(type, component);
	}

	/** Returns the component registered for the type, creating and registering it first if there is none. */
	public synchronized <T> T computeComponentIfAbsent(Class<T> type, Supplier<? extends T> factory) {
		Object component = components.get(type);
		if (component == null) {
			component = factory.get();
			components.put(type, component);
		}
		return type.cast(component);
	}

	/** The message bus of this component manager. */
	public MessageBus getMessageBus() {
		return messageBus;
	}
}
