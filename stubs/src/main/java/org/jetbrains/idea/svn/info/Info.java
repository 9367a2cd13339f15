// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.info;

import java.net.URI;

/** The result of "svn info". */
public class Info {

	private final URI url;

	private final URI repositoryRootUrl;

	/** Creates the info. */
	public Info(URI url, URI repositoryRootUrl) {
		this.url = url;
		this.repositoryRootUrl = repositoryRootUrl;
	}

	/** The repository URL of the working copy. */
	public URI getUrl() {
		return url;
	}

	/** The URL of the repository root. */
	public URI getRepositoryRootUrl() {
		return repositoryRootUrl;
	}
}
