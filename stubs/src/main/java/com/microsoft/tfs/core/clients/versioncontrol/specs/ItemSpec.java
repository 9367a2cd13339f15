// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.specs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;

/** A path with a recursion depth. */
public record ItemSpec(String item, RecursionType recursionType) {
}