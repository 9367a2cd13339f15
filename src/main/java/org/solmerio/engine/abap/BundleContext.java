package org.solmerio.engine.abap;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;

/** Context class to make static assets available to processors. */
public class BundleContext extends BundleContextBase {

	/**
	 * Statically stored instance, which also allows access to static assets in
	 * Check implementations, which do not have dependency injection available.
	 */
	private static BundleContext instance;

	/**
	 * Instantiate this class.
	 *
	 * @param bundleInfo
	 *            the bundle info
	 */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// set instance
		synchronized (BundleContext.class) {
			// Only the first instance is stored and registers checks; later instances return
			// without doing either.
			if (instance != null) {
				return;
			}

			instance = this;
			// Registration runs inside the lock, so the checks are registered at most once.
			CheckRegistry.getInstance()
					.registerChecksFromClasspathDirectory(getBundleInfo().getClassesDirectory());
		}

	}

	/** Get instance of class. */
	public static synchronized BundleContext getInstance() {
		// Fails when no BundleContext has been constructed yet.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
