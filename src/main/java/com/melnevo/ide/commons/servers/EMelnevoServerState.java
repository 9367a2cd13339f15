package com.melnevo.ide.commons.servers;

/**
 * The state of the connection from the plug-in to a Melnevo server, as shown to the user.
 */
public enum EMelnevoServerState {

	/** The server answers and is compatible with the plug-in. */
	REACHABLE("Melnevo server is reachable."),

	/** The server does not answer (e.g. wrong URL, server down). */
	UNREACHABLE("Melnevo server is not reachable. "),

	/** The server rejects the user name or IDE access key. */
	NOT_AUTHENTICATED("Please check the user name and the IDE access key in the Melnevo server settings."),

	/** The server or the project is not (fully) configured for the IDE project. */
	NOT_CONFIGURED("The Melnevo server or project is not configured for this project."),

	/** The API versions of the plug-in and the server do not fit together. */
	API_VERSION_MISMATCH("The API versions of the plugin and the Melnevo server do not match."),

	/** Melnevo is switched off for the IDE project. */
	DISABLED_FOR_PROJECT("Melnevo is disabled for this project.");

	/** The text shown to the user for this state. */
	private final String description;

	EMelnevoServerState(String description) {
		this.description = description;
	}

	/** Returns the text shown to the user for this state. */
	public String getDescription() {
		return description;
	}
}
