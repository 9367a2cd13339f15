// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ide;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.util.AsyncResult;

/** Makes data contexts that ask the {@link DataProvider}s among a component and its ancestors, innermost first. */
public class DataManager {

	private static final DataManager INSTANCE = new DataManager();

	/** The data manager. */
	public static DataManager getInstance() {
		return INSTANCE;
	}

	/** The data context of the component (which may be null). */
	public DataContext getDataContext(Component component) {
		return dataId -> {
			for (Component current = component; current != null; current = current.getParent()) {
				if (current instanceof DataProvider) {
					Object data = ((DataProvider) current).getData(dataId);
					if (data != null) {
						return data;
					}
				}
			}
			return null;
		};
	}

	/** The data context of the component that has the keyboard focus. */
	public AsyncResult<DataContext> getDataContextFromFocus() {
		// Done at once here, while the platform completes this result later, once focus settles.
		return new AsyncResult<>(getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()));
	}
}
