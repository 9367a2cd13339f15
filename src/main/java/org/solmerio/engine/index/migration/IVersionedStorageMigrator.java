package org.solmerio.engine.index.migration;

/**
 * An interface that represents a storage migrator with its
 * {@link EStorageSystemVersion version}.
 */
public interface IVersionedStorageMigrator extends IStorageMigrator {

	/**
	 * @return the {@link EStorageSystemVersion version} this migrator migrates
	 *         data to.
	 */
	EStorageSystemVersion getVersion();

}
