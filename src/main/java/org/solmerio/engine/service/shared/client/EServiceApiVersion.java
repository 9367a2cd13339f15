package org.solmerio.engine.service.shared.client;

/**
 * The versions of the legacy service API (see the "service-api-info" service). Clients compare the version number
 * a server reports with these to decide which calls and data formats the server understands.
 */
public enum EServiceApiVersion {

	/** The first API version. */
	VERSION_1(1),

	/** Up to this version, finding blacklist entries have no type. */
	VERSION_6(6),

	/** From this version on, project mappings are requested by POST. */
	VERSION_7(7),

	/** From this version on, the file extensions of a project are available. */
	VERSION_8(8),

	/** From this version on, servers answer the version service (api/version) and the findings list with counts. */
	VERSION_9(9);

	/** The version the server offers: it has the legacy findings service, not the version service of version 9. */
	public static final EServiceApiVersion CURRENT_VERSION = VERSION_8;

	/** The oldest client version the server supports. */
	public static final EServiceApiVersion MIN_SUPPORTED_VERSION = VERSION_1;

	/** The version number. */
	private final int versionNumber;

	EServiceApiVersion(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	/** Returns the version number. */
	public int getVersionNumber() {
		return versionNumber;
	}
}
