// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.module;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.project.Project;

/** The modules of a project, added by the host. */
public class ModuleManager {

	private final List<Module> modules = new CopyOnWriteArrayList<>();

	/** The module manager of the project. */
	public static ModuleManager getInstance(Project project) {
		return project.computeComponentIfAbsent(ModuleManager.class, ModuleManager::new);
	}

	/** The modules. */
	public Module[] getModules() {
		return modules.toArray(new Module[0]);
	}

	/** Adds a new module with the name (called by the host). */
	public Module newModule(String name) {
		Module module = new Module(name);
		modules.add(module);
		return module;
	}
}
