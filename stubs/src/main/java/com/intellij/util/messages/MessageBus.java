// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.util.messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

/** Delivers messages published on a topic to the handlers subscribed through this bus's connections. */
public class MessageBus {

	private final List<MessageBusConnection> connections = new CopyOnWriteArrayList<>();

	/** Opens a connection for subscriptions. */
	public MessageBusConnection connect() {
		MessageBusConnection connection = new MessageBusConnection(this);
		connections.add(connection);
		return connection;
	}

	/** Opens a connection that is disconnected when the parent is disposed. */
	public MessageBusConnection connect(Disposable parent) {
		MessageBusConnection connection = connect();
		Disposer.register(parent, connection::disconnect);
		return connection;
	}

	/* package */ void disconnect(MessageBusConnection connection) {
		connections.remove(connection);
	}

	/** Returns a publisher whose method calls are delivered at once to every handler of the topic. */
	public <L> L syncPublisher(Topic<L> topic) {
		Class<L> listenerClass = topic.getListenerClass();
		Object publisher = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass },
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return switch (method.getName()) {
							case "equals" -> proxy == args[0];
							case "hashCode" -> System.identityHashCode(proxy);
							default -> "publisher of " + topic;
						};
					}
					for (MessageBusConnection connection : connections) {
						for (Object handler : connection.getHandlers(topic)) {
							try {
								method.invoke(handler, args);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
						}
					}
					return null;
				});
		return listenerClass.cast(publisher);
	}
}
