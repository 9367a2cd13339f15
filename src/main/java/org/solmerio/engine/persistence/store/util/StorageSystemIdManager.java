package org.solmerio.engine.persistence.store.util;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;

/**
 * Hands out the process-wide integer ids of storage systems (see {@link IStorageSystem#getStorageSystemId()}). Each
 * storage system name keeps its id until the storage system is removed; ids are never reused, so caches keyed by the
 * id (e.g. the abbreviation caches) cannot mix up a removed storage system with a new one.
 */
public final class StorageSystemIdManager {

	/** The singleton instance. */
	private static final StorageSystemIdManager INSTANCE = new StorageSystemIdManager();

	/** The ids of the storage system names. */
	private final Map<String, Integer> idsByName = new HashMap<>();

	/** The next id to hand out. */
	private int nextId = 1;

	/** Constructor. */
	private StorageSystemIdManager() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static StorageSystemIdManager getInstance() {
		return INSTANCE;
	}

	/** Returns the id of the storage system with the given name, assigning a new one if there is none yet. */
	public synchronized int getOrCreateId(String storageSystemName) {
		return idsByName.computeIfAbsent(storageSystemName, name -> nextId++);
	}

	/** Returns a new id for a storage system that has no name (e.g. a temporary one). */
	public synchronized int createId() {
		return nextId++;
	}

	/** Forgets the id of the storage system with the given name. */
	public synchronized void removeStorageSystem(String storageSystemName) {
		idsByName.remove(storageSystemName);
	}
}
