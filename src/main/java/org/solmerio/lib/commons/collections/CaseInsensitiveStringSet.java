package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A set of strings that ignores case: of several strings differing only in case, only the first one added is kept.
 * Iteration is in case-insensitive alphabetical order.
 */
public class CaseInsensitiveStringSet extends TreeSet<String> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an empty set. */
	public CaseInsensitiveStringSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/** Creates a set containing the given strings. */
	public CaseInsensitiveStringSet(Collection<String> strings) {
		this();
		addAll(strings);
	}

	/**
	 * Returns the contained string that equals the given one ignoring case (in the spelling it was added with), or
	 * null if there is none.
	 */
	public String get(String string) {
		String candidate = ceiling(string);
		if (candidate != null && String.CASE_INSENSITIVE_ORDER.compare(candidate, string) == 0) {
			return candidate;
		}
		return null;
	}
}
