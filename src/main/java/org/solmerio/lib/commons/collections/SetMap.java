package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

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

	/** Creates the value sets; null for the default (insertion-ordered sets). */
	private final transient Supplier<Set<V>> setFactory;

	/** Creates an empty set map. */
	public SetMap() {
		this.setFactory = null;
	}

	/** Creates an empty set map whose value sets are created by the given factory (e.g. identity-based sets). */
	public SetMap(Supplier<Set<V>> setFactory) {
		this.setFactory = setFactory;
	}

	/** Creates a map holding the keys and values of the given one. */
	public SetMap(CollectionMap<K, ? extends V, ?> other) {
		this.setFactory = null;
		addAll(other);
	}

	/** Creates a map holding the keys and values of both given ones. */
	public SetMap(CollectionMap<K, ? extends V, ?> first, CollectionMap<K, ? extends V, ?> second) {
		this.setFactory = null;
		addAll(first);
		addAll(second);
	}

	/** Creates a set map holding the keys and values of the given map. */
	public SetMap(Map<K, ? extends Collection<V>> map) {
		this.setFactory = null;
		for (Map.Entry<K, ? extends Collection<V>> entry : map.entrySet()) {
			for (V value : entry.getValue()) {
				add(entry.getKey(), value);
			}
		}
	}

	/** Returns a new set map that maps each value of this map to the keys whose sets contain it. */
	public SetMap<V, K> invert() {
		SetMap<V, K> result = new SetMap<>();
		for (Map.Entry<K, Set<V>> entry : entrySet()) {
			for (V value : entry.getValue()) {
				result.add(value, entry.getKey());
			}
		}
		return result;
	}

	@Override
	protected Set<V> createNewCollection() {
		if (setFactory != null) {
			return setFactory.get();
		}
		return new LinkedHashSet<>();
	}
}
