/*
 * Upgrades stored values to storage version 9 by renaming four serialized task classes to their
 * new package: the task, its nested comment class and the two enums. The migration changes class
 * names only and leaves object field data as it is.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** Rename all Task classes to org.solmerio.engine equivalents */
public class MigrateVersion9Tasks extends SerializedValueMigratorBase {
	public MigrateVersion9Tasks() {
		// Values are compressed, so the base class decompresses them before the renames and
		// recompresses them afterwards.
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		renameClass("com.melnevo.index.task.Task", "org.solmerio.engine.service.shared.data.Task", entityPool);
		// The nested class keeps its "$" binary-name form on both sides of the rename.
		renameClass("com.melnevo.index.task.Task$Comment", "org.solmerio.engine.service.shared.data.Task$Comment",
				entityPool);
		renameClass("com.melnevo.index.task.ETaskResolution", "org.solmerio.engine.service.shared.data.ETaskResolution",
				entityPool);
		renameClass("com.melnevo.index.task.ETaskStatus", "org.solmerio.engine.service.shared.data.ETaskStatus",
				entityPool);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V9;
	}
}
