// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

/** A typed data id. */
public final class DataKey<T> {

	private final String name;

	private DataKey(String name) {
		this.name = name;
	}

	/** Creates the key for the data id. */
	public static <T> DataKey<T> create(String name) {
		// Not cached by name, unlike the platform.
		return new DataKey<>(name);
	}

	/** Whether the data id is this key's. */
	public boolean is(String dataId) {
		return name.equals(dataId);
	}

	/** The data of this key in the context, or null. */
	@SuppressWarnings("unchecked")
	public T getData(DataContext dataContext) {
		return (T) dataContext.getData(name);
	}
}
