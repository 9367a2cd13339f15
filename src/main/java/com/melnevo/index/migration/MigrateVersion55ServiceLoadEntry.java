package com.melnevo.index.migration;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.ObjectStreamClass;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.handler.ServiceLoadIndex;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;

/**
 * Migrates the hourly service load entries to storage system version 55, from which on they are stored as
 * {@link ServiceLoadIndex.ServiceLoadEntry}: entries of a former class of that simple name are renamed to it. Their
 * fields are kept; an entry with a field the current class does not have cannot be migrated without loss and is
 * refused.
 */
public class MigrateVersion55ServiceLoadEntry extends SerializedValueMigratorBase {

	/** The fields of the current class. */
	private static final Set<String> CURRENT_FIELDS = Set.of("timestamp", "sumServiceCalls", "maxServiceCalls");

	/** Constructor. */
	public MigrateVersion55ServiceLoadEntry() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V55;
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException {
		String currentName = ServiceLoadIndex.ServiceLoadEntry.class.getName();
		for (SerializedEntityBase entity : entityPool.getEntities()) {
			if (!(entity instanceof SerializedClass serializedClass) || serializedClass.getName().equals(currentName)
					|| serializedClass.getName().startsWith("[") || !UnmigratableIndexUtils
							.hasSimpleName(serializedClass.getName(), "ServiceLoadEntry")) {
				continue;
			}
			for (SerializedFieldBase field : serializedClass.getFields()) {
				if (!CURRENT_FIELDS.contains(field.getName())) {
					throw UnmigratableIndexUtils.createRefusal(getVersion(), ServiceLoadIndex.INDEX_NAME,
							"the former field '" + field.getName() + "' of " + serializedClass.getName()
									+ " has no counterpart");
				}
			}
			serializedClass.setName(currentName);
			serializedClass.setSerialVersionUid(
					ObjectStreamClass.lookup(ServiceLoadIndex.ServiceLoadEntry.class).getSerialVersionUID());
		}
	}
}
