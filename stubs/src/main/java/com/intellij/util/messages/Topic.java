// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.util.messages;

/** A message bus topic: messages are calls of the listener interface's methods. */
public final class Topic<L> {

	private final String displayName;

	private final Class<L> listenerClass;

	private Topic(String displayName, Class<L> listenerClass) {
		this.displayName = displayName;
		this.listenerClass = listenerClass;
	}

	/** Creates a topic. */
	public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
		return new Topic<>(displayName, listenerClass);
	}

	/** The listener interface. */
	public Class<L> getListenerClass() {
		return listenerClass;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
