// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.model.group;

/** A group on the Crowd server. */
public interface Group {

	/** Returns the name of the group. */
	String getName();
}
