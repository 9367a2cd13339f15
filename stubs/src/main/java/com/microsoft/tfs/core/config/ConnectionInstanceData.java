// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.config;

import java.net.URI;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

/** Server and credentials of one connection. */
public interface ConnectionInstanceData {

	/** Returns the server URI. */
	URI getServerURI();

	/** Returns the credentials or null. */
	UsernamePasswordCredentials getCredentials();
}
