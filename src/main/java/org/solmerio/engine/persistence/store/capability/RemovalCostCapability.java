package org.solmerio.engine.persistence.store.capability;

/**
 * The capability describes whether the removal of snapshot data from
 * a storage system is efficient or inefficient in terms of copying
 * data or performing other garbage collection work.
 * 
 * A storage system can be either marked that its data removal is cheap both for
 * the storage system itself or for the individual stores rather than just one.
 * 
 * This capability makes most sense on the storage system level rather
 * than on a per-store-level.
 * 
 * @param storeRemovalCheap whether the removal of data from one or more
 * snapshots within an individual store is cheap or not.
 * @param storageSystemRemovalCheap whether the removal of data from one 
 * or more snapshots within the whole storage system is cheap or not.
 */
public record RemovalCostCapability(boolean storeRemovalCheap, boolean storageSystemRemovalCheap) 
	implements IStorageSystemCapability {
    
}
