package org.solmerio.engine.index.run;

import java.util.OptionalInt;

/**
 * A class that shares the configuration of an index instance with multiple
 * workers.
 */
public class InstanceConfiguration {

	/**
	 * {@link OptionalInt} pointing to the port configured as HTTP port or
	 * {@link java.util.OptionalInt#empty empty} if no HTTP port is configured.
	 */
	public final OptionalInt httpPort;

	/**
	 * {@link OptionalInt} pointing to the port configured as HTTPS port or
	 * {@link java.util.OptionalInt#empty empty} if no HTTPS port is configured.
	 */
	public final OptionalInt httpsPort;

	/** The name of this index instance. */
	public final String instanceName;

	/**
	 * Prefix for constructing a URL to the index instance.
	 */
	public final String urlPrefix;

	/** Constructor. */
	public InstanceConfiguration(OptionalInt httpPort, OptionalInt httpsPort,
			String instanceName, String urlPrefix) {
		// Both ports may be empty independently; nothing here requires at least one port to be
		// present.
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.instanceName = instanceName;
		this.urlPrefix = urlPrefix;
	}

}
