// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.search.query.entity.restriction;

/** A searchable property given by name and value type. */
public record PropertyImpl<T>(String name, Class<T> type) implements Property<T> {
}
