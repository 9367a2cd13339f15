// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.commonstructure;

/** Client for projects and areas of a collection. */
public interface CommonStructureClient {
}