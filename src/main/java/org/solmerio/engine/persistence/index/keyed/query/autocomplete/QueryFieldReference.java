package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.List;

/**
 * A reference to an element of a queryable field within query tokens. This is either a plain attribute field or a
 * modeling function accessing an element on a map ({@code links(linked)}) or selecting a set of object attributes
 * ({@code attrs()}).
 */
public record QueryFieldReference(String attributeName, List<String> arguments) {
}
