package org.solmerio.lib.commons.cache4j.backend;

import java.util.HashMap;
import java.util.Map;

/** The strategies deciding which entries a cache keeps. */
public enum ECachingStrategy {

	/** Keeps all entries; the size is ignored. */
	UNLIMITED {
		/** {@inheritDoc} */
		@Override
		public <K, V> ICacheBackend<K, V> getBackend(int size) {
			return new UnlimitedBackend<>();
		}
	};

	/** Returns a new, empty backend of this strategy for the given maximal size. */
	public abstract <K, V> ICacheBackend<K, V> getBackend(int size);

	/** Backend keeping all entries in a map. */
	private static final class UnlimitedBackend<K, V> implements ICacheBackend<K, V> {

		/** The stored entries. */
		private final Map<K, V> entries = new HashMap<>();

		/** {@inheritDoc} */
		@Override
		public boolean containsKey(K key) {
			return entries.containsKey(key);
		}

		/** {@inheritDoc} */
		@Override
		public V get(K key) {
			return entries.get(key);
		}

		/** {@inheritDoc} */
		@Override
		public void put(K key, V value) {
			entries.put(key, value);
		}

		/** {@inheritDoc} */
		@Override
		public ICacheBackend<K, V> createEmptyCopy() {
			return new UnlimitedBackend<>();
		}
	}
}
