package org.solmerio.engine.sourcecode;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;

/**
 * The bundle context for the solmerio-engine-sourcecode bundle. Registers the
 * checks found in the bundle's classes directory.
 */
public class BundleContext extends BundleContextBase {

	/**
	 * Static reference to self. Used for {@link #getInstance()}.
	 */
	private static BundleContext instance;

	/** Constructor */
	public BundleContext(BundleInfo bundle) {
		super(bundle);
		// The lock on the class object makes the null check and the assignment one step, so
		// concurrent constructions register the checks once.
		synchronized (BundleContext.class) {
			if (instance != null) {
				// only the first instance registers the checks
				return;
			}

			// Set before registering, so a later constructor returns early even if registration
			// throws.
			instance = this;

			CheckRegistry.getInstance()
					.registerChecksFromClasspathDirectory(
							bundle.getClassesDirectory());
		}
	}

	/** Get instance. */
	public synchronized static BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}

}
