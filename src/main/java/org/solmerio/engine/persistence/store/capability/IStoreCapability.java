package org.solmerio.engine.persistence.store.capability;

/**
 * Marker interface for capabilities of {@link IStore} instances. These can be extended
 * into regular interfaces that describe which kind of capability exists.
 * These may be checked by other features, e.g., to configure additional behaviour.
 * 
 * These requirements must be used with an {@link IInputByteValueStoreBuilder} to
 * find an {@link IInputByteValueStorageSystem} (see {@link InputByteValueStoreUtils#findAppropriateStorageSystem(IInputByteValueStoreBuilder)})
 * or later evaluated on a per-store basis 
 * (see {@link InputByteValueStoreUtils#withCapability(IStore, Class)}).<br/>
 * 
 * <em>Note:</em> Capabilities should be used for specialisation of *input-byte-stores*. If specialisations of stores 
 * or store "factories" is performed, these should be added by an external class 
 * (see e.g. {@code StorageUtils.withCapability}, respectively {@code StorageUtils.withAddedCapability}
 * which should always be applied to each {@link IStore} directly after it was opened.
 * As {@link IStore} must not implement any of these capability interfaces. 
 * 
 * IMPORTANT FOR LANGUAGE IMPLEMENTATIONS: This information cannot be accessed from within
 * a {@linkplain CheckerConstraint}, {@linkplain ValueConverter} or similar stateless
 * constructs. This functionality has to be separately created, if necessary.
 * 
 * The naming used for these interfaces is diverse. Some examples:
 * <ul>
 * <li>{@link IAbbreviationStoreCapability}: A store provides an {@link IStorageAbbreviator}</li>	
 * <li>{@link ISnapshotBackupCapability}: A storage system provides the functionality to create backups.</li>	
 * <li>{@link IStorageSystemCapability}: Root interface for capabilities of a whole storage system instance 
 *    (instead of individual stores).</li>	
 * </ul>
 */
public interface IStoreCapability {
    
}
