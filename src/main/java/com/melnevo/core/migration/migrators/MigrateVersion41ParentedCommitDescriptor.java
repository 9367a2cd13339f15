/*
 * Moves the serialized class of the commit descriptor, stored under the fixed "#-#commit#-#" key,
 * to its new package. Values under any other key pass through unchanged. The branch-based batch
 * base class is set up with storage version 41.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates parented commit descriptors from being in the package
 * {@code org.solmerio.engine.index.core.ParentedCommitDescriptor} to being in
 * {@code org.solmerio.engine.index.shared.ParentedCommitDescriptor}.
 */
public class MigrateVersion41ParentedCommitDescriptor extends BranchBasedStoreBatchMigratorBase {

	/** Constructor */
	public MigrateVersion41ParentedCommitDescriptor() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V41, true);
	}

	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		if ("#-#commit#-#".equals(StringUtils.bytesToString(key))) {
			try {
				SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
				SerializedClass clazz = entityPool.findClass("org.solmerio.engine.index.core.ParentedCommitDescriptor");
				// Values that don't reference the old class name are returned as the same bytes,
				// with no re-serialization.
				if (clazz == null) {
					return value;
				}

				clazz.setName("org.solmerio.engine.index.shared.ParentedCommitDescriptor");
				// Renaming the class inside the parsed pool and then serializing the root entities
				// again writes the new class name into the returned value.
				return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			} catch (IOException e) {
				// Parse and serialize failures surface as StorageException, the checked type this
				// override declares.
				throw new StorageException(e);
			}
		}
		return value;
	}

}
