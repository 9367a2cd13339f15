// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vcs;

/** A version control system; the type parameter is its committed change list type, unused by the stand-in. */
public abstract class AbstractVcs<ComList> {

	private final String name;

	/** Creates the VCS with its name (e.g. "svn"). */
	protected AbstractVcs(String name) {
		this.name = name;
	}

	/** The name. */
	public String getName() {
		return name;
	}
}
