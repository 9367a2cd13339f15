// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.specs;

/** What to download: the download URL of an item. */
public record DownloadSpec(String downloadURL) {
}