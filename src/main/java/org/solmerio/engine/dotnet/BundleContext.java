package org.solmerio.engine.dotnet;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;

/**
 * The bundle context of the .NET bundle, which holds the .NET tools (e.g. the StyleCop executor and its rule
 * descriptions) as bundle resources.
 */
public class BundleContext extends BundleContextBase {

	/** The instance of the loaded bundle, for {@link #getInstance()}. */
	private static BundleContext instance;

	/** Constructor. Only the first instance is kept. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		synchronized (BundleContext.class) {
			if (instance == null) {
				instance = this;
			}
		}
	}

	/** Returns the instance of the loaded bundle. */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
