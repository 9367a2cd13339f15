// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.credentialStore;

/** Names a stored credential by service and user. */
public record CredentialAttributes(String serviceName, String userName) {
}
