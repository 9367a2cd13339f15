// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;

/** A module of a project; made by {@link ModuleManager#newModule}. */
public class Module extends ComponentManager {

	private final String name;

	/* package */ Module(String name) {
		this.name = name;
	}

	/** The module name. */
	public String getName() {
		return name;
	}
}
