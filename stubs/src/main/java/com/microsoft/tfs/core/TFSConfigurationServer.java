// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core;

/** Connection to the configuration server of a TFS instance. */
public interface TFSConfigurationServer {

	/** Closes the connection. */
	void close();
}