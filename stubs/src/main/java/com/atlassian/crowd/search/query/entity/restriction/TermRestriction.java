// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** Restricts a search to entities whose property matches a term. */
public record TermRestriction<T>(Property<T> property, MatchMode matchMode, T value) implements SearchRestriction {
}
