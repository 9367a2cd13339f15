package org.solmerio.engine.persistence.store.capability;

/**
 * Signifies that a storage system has a different cost for removing a single
 * store vs. the whole store system.
 */
public class RemovalCostCapability implements IStorageSystemCapability {
	/**
	 * Both flags are final and set only in the constructor, so an instance never changes after
	 * creation.
	 */
	private final boolean storeRemovalCheap;
	private final boolean storageSystemRemovalCheap;

	/**
	 * @param storeRemovalCheap
	 *            True if removing a single store is cheap, false if an analysis
	 *            should not regularly remove stores
	 * @param storageSystemRemovalCheap
	 *            True if removing this storage system is cheap, false if it is
	 *            expensive
	 */
	public RemovalCostCapability(boolean storeRemovalCheap, boolean storageSystemRemovalCheap) {
		this.storeRemovalCheap = storeRemovalCheap;
		this.storageSystemRemovalCheap = storageSystemRemovalCheap;
	}

	/** Returns true if removing a single store is cheap */
	public boolean isStoreRemovalCheap() {
		return storeRemovalCheap;
	}

	/** Returns true if removing the storage system is cheap */
	public boolean isStorageSystemRemovalCheap() {
		return storageSystemRemovalCheap;
	}
}
