package com.melnevo.index.migration;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of migrations of compressed branched stores whose values were only changed if they use a class of a
 * given simple name, and whose former form of that class is not known to this version. Values without that class are
 * kept; a value with it is refused with a {@link StorageException} naming the version and the index.
 */
public abstract class UnmigratableValuesBranchedStoreMigratorBase extends BranchBasedStoreBatchMigratorBase {

	/** The name of the index, for the message. */
	private final String indexName;

	/** Simple name of the class whose former form is not known. */
	private final String affectedClassSimpleName;

	/** Constructor. */
	protected UnmigratableValuesBranchedStoreMigratorBase(EStorageSystemVersion version, String indexName,
			String affectedClassSimpleName) {
		super(version, true);
		this.indexName = indexName;
		this.affectedClassSimpleName = affectedClassSimpleName;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		if (UnmigratableIndexUtils.usesClassWithSimpleName(value, affectedClassSimpleName)) {
			throw UnmigratableIndexUtils.createRefusal(getVersion(), indexName,
					"the stored form of " + affectedClassSimpleName + " before this version is not known");
		}
		return value;
	}
}
