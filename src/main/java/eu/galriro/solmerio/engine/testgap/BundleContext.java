package eu.galriro.solmerio.engine.testgap;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;

/**
 * This singleton provides access to the context of the SolmeRio bundle.
 */
public class BundleContext extends BundleContextBase {

	/** The instance of this singleton (can be null) */
	private static BundleContext instance;

	/** Creates a new singleton from the given {@link BundleInfo}. */
	public BundleContext(BundleInfo bundleInfo) {
		// Only the first constructed context becomes the singleton; later instances are built but
		// are never stored.
		super(bundleInfo);
		// Locking on the class object shares the monitor with the static synchronized getInstance,
		// so no read can interleave with the check-and-set.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
		}
	}

	/**
	 * Returns the active instance, asserting that one is available.
	 */
	public static synchronized BundleContext getInstance() {
		// Fails when no context has been constructed yet.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
