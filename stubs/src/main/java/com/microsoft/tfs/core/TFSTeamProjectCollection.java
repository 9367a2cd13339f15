// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core;

import java.net.URI;

import com.microsoft.tfs.core.clients.commonstructure.CommonStructureClient;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

/**
 * Connection to a TFS project collection. The TFS SDK is not part of this build: every use of the connection
 * fails with a {@link TECoreException}.
 */
public class TFSTeamProjectCollection {

	private final URI baseURI;

	/** Constructor. */
	public TFSTeamProjectCollection(URI baseURI, UsernamePasswordCredentials credentials,
			DefaultConnectionAdvisor advisor) {
		// Credentials and advisor are ignored here; the SDK's collection uses them to connect.
		this.baseURI = baseURI;
	}

	/** Returns the URI of the collection. */
	public URI getBaseURI() {
		return baseURI;
	}

	/** Throws, as the server cannot be reached. */
	public void ensureAuthenticated() {
		throw unavailable();
	}

	/** Throws, as the server cannot be reached. */
	public TFSConfigurationServer getConfigurationServer() {
		throw unavailable();
	}

	/** Throws, as the server cannot be reached. */
	public VersionControlClient getVersionControlClient() {
		throw unavailable();
	}

	/** Throws, as the server cannot be reached. */
	public CommonStructureClient getCommonStructureClient() {
		throw unavailable();
	}

	/** Throws, as the server cannot be reached. */
	public <T> T getClient(Class<T> clientType) {
		throw unavailable();
	}

	/** Closes the connection (nothing is open). */
	public void close() {
		// nothing to close
	}

	private TECoreException unavailable() {
		return new TECoreException(
				"Cannot connect to TFS at " + baseURI + ": the TFS SDK is not available in this build of Melnevo.");
	}
}
