// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.util.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The subscriptions of one client on a {@link MessageBus}. */
public class MessageBusConnection {

	private final MessageBus bus;

	private final Map<Topic<?>, List<Object>> handlers = new HashMap<>();

	/* package */ MessageBusConnection(MessageBus bus) {
		this.bus = bus;
	}

	/** Subscribes the handler to the topic. */
	public synchronized <L> void subscribe(Topic<L> topic, L handler) {
		handlers.computeIfAbsent(topic, t -> new ArrayList<>()).add(handler);
	}

	/* package */ synchronized List<Object> getHandlers(Topic<?> topic) {
		return new ArrayList<>(handlers.getOrDefault(topic, List.of()));
	}

	/** Ends all subscriptions of this connection. */
	public void disconnect() {
		bus.disconnect(this);
	}
}
