package org.solmerio.engine.core.bundle;

import java.io.File;

/**
 * Base class of the bundle contexts. Each bundle has a class {@code BundleContext} in the package
 * named by its id, extending this class with a public constructor taking the {@link BundleInfo}.
 * The program creates one context per bundle at start-up (see
 * {@link org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase}); the constructor registers
 * what the bundle contributes.
 */
public abstract class BundleContextBase {

	/** The bundle. */
	private final BundleInfo bundleInfo;

	/** The resource manager of the bundle. */
	private final BundleResourceManager resourceManager;

	/** Constructor. */
	protected BundleContextBase(BundleInfo bundleInfo) {
		this.bundleInfo = bundleInfo;
		resourceManager = new BundleResourceManager(bundleInfo);
	}

	/** Returns the bundle. */
	public BundleInfo getBundleInfo() {
		return bundleInfo;
	}

	/** Returns the resource manager of the bundle. */
	public BundleResourceManager getResourceManager() {
		return resourceManager;
	}

	/** Returns the file of the bundle resource with the given path (need not exist). */
	public File getResourceAsFile(String path) {
		return resourceManager.getResourceAsFile(path);
	}

	/** Returns the absolute path of the bundle resource with the given path. */
	public String getResourceAsAbsolutePath(String path) {
		return resourceManager.getAbsoluteResourcePath(path);
	}

	/**
	 * Fails if the singleton instance of a bundle context is null, i.e. it is requested before the
	 * bundle was loaded.
	 *
	 * @throws AssertionError
	 *             if the instance is null.
	 */
	protected static void assertInstanceIsNotNull(BundleContextBase instance) {
		if (instance == null) {
			throw new AssertionError("Bundle context requested before the bundle was loaded");
		}
	}
}
