// Stand-in for the Atlassian Crowd REST client API (not served by Maven Central): only the members Melnevo uses.
package com.atlassian.crowd.search.query.entity.restriction;

/** A searchable property of an entity, with values of type T. */
public interface Property<T> {
}
