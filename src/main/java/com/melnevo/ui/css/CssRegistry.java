package com.melnevo.ui.css;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Registry for {@link CssModuleBase} instances that provide additional CSS files. All files from all registered modules
 * can be obtained using {@link #getCssFiles()}
 */
public class CssRegistry {

	/** The set of currently registered modules */
	private final Set<Class<? extends CssModuleBase>> registered = new HashSet<>();

	/** The single instance of the registry */
	private static CssRegistry instance = null;

	/**
	 * Private so that instances can only come from getInstance.
	 */
	private CssRegistry() {
		// Singleton, only instantiated via getInstance()
	}

	/** Retrieve the singleton instance of the registry */
	public static synchronized CssRegistry getInstance() {
		// Lazy creation is guarded by the synchronized method, so concurrent first calls still
		// yield one instance.
		if (instance == null) {
			instance = new CssRegistry();
		}
		return instance;
	}

	/** Register a {@link CssModuleBase} class */
	public void registerModule(Class<? extends CssModuleBase> module) {
		// Registrations live in a HashSet, so registering a class twice has no effect and the
		// module order in getCssFiles is not defined.
		registered.add(module);
	}

	/** Obtain the CSS files of all registered {@link CssModuleBase} classes */
	public List<File> getCssFiles() throws SolmeRioException {
		List<File> files = new ArrayList<>();
		for (Class<? extends CssModuleBase> module : registered) {
			try {
				// Each call builds a new module instance through the no-argument constructor, so
				// every module class needs an accessible one or a SolmeRioException is thrown.
				files.addAll(module.newInstance().getFiles());
			} catch (InstantiationException | IllegalAccessException e) {
				throw new SolmeRioException(e);
			}
		}

		return files;
	}
}
