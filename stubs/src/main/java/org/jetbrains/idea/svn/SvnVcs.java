// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn;

import java.io.File;

import org.jetbrains.idea.svn.api.ClientFactory;

import com.intellij.openapi.vcs.AbstractVcs;

/** The Subversion VCS; its clients come from the factory the host gives (the stand-in runs no svn itself). */
public class SvnVcs extends AbstractVcs<Object> {

	private final ClientFactory factory;

	/** Creates the VCS with the factory serving all working copies. */
	public SvnVcs(ClientFactory factory) {
		super("svn");
		this.factory = factory;
	}

	/** The client factory for the working copy. */
	public ClientFactory getFactory(File workingCopy) {
		// Ignores the path; svn4idea picks the factory per working copy.
		return factory;
	}
}
