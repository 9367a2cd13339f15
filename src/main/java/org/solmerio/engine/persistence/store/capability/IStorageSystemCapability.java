package org.solmerio.engine.persistence.store.capability;

/**
 * Capabilities that are supported on the {@link IInputByteValueStorageSystem} level. These will be prefered, as "global"
 * methods should be executed on the storage system level if possible. Mainly, these are used for cases where the 
 * {@link IStore} instances should be given externally (same as {@link IStoreCapability}) but access on the 
 * {@link IInputByteValueStorageSystem} should still be given.
 */
public interface IStorageSystemCapability {

}
