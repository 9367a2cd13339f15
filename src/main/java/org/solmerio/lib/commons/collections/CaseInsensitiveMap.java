package org.solmerio.lib.commons.collections;

import java.util.TreeMap;

/**
 * A map with string keys that ignores the case of the keys: keys differing only in case address the same entry, which
 * keeps the spelling of the key it was first stored with. Iteration is in case-insensitive alphabetical key order.
 *
 * @param <V>
 *            the value type
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an empty map. */
	public CaseInsensitiveMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
