package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to sets of values.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an empty set map. */
	public SetMap() {
		// nothing to initialize
	}

	/** Creates a set map holding the keys and values of the given map. */
	public SetMap(Map<K, ? extends Collection<V>> map) {
		for (Map.Entry<K, ? extends Collection<V>> entry : map.entrySet()) {
			for (V value : entry.getValue()) {
				add(entry.getKey(), value);
			}
		}
	}

	@Override
	protected Set<V> createNewCollection() {
		return new LinkedHashSet<>();
	}
}
