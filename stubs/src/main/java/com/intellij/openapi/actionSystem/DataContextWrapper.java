// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

/** A data context that asks another one. */
public class DataContextWrapper implements DataContext {

	private final DataContext delegate;

	/** Wraps the context. */
	public DataContextWrapper(DataContext delegate) {
		this.delegate = delegate;
	}

	@Override
	public Object getData(String dataId) {
		return delegate.getData(dataId);
	}
}
