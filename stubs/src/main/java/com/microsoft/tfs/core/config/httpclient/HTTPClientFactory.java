// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.config.httpclient;

/** Creates the HTTP clients of a connection. */
public interface HTTPClientFactory {
}
