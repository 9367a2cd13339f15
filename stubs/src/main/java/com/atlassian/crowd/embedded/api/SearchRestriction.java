// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.embedded.api;

/** A restriction of an entity search. */
public interface SearchRestriction {
}
