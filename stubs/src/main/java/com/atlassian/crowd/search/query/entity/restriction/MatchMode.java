// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.search.query.entity.restriction;

/** How a term restriction compares a property value. */
public enum MatchMode {

	/** The property value starts with the term. */
	STARTS_WITH
}
