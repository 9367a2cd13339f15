// Stand-in for SAP JCo (not served by Maven Central): only the members Melnevo uses; no SAP system can be reached.
package com.sap.conn.jco.ext;

/** Registration of the providers of JCo's environment. */
public final class Environment {

	/** The registered destination data provider (null if none). */
	private static DestinationDataProvider destinationDataProvider;

	private Environment() {
	}

	/** Registers the provider of destination properties; only one provider may be registered. */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		if (destinationDataProvider != null) {
			throw new IllegalStateException("A DestinationDataProvider is already registered");
		}
		destinationDataProvider = provider;
	}

	/** Returns whether a provider of destination properties is registered. */
	public static synchronized boolean isDestinationDataProviderRegistered() {
		return destinationDataProvider != null;
	}
}
