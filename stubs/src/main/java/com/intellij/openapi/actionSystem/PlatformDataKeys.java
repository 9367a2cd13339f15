// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

/** Platform data keys. */
public class PlatformDataKeys extends CommonDataKeys {

	/** The selected item of a list, tree or table. */
	public static final DataKey<Object> SELECTED_ITEM = DataKey.create("selectedItem");

	/** The selected items of a list, tree or table. */
	public static final DataKey<Object[]> SELECTED_ITEMS = DataKey.create("selectedItems");

	/** Only for subclasses. */
	protected PlatformDataKeys() {
	}
}
