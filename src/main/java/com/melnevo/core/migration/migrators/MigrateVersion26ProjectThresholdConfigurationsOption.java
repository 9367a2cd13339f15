/*
 * Renames the thresholdConfigurationsWithBaseline field of the serialized
 * ProjectThresholdConfigurationsOption class to thresholdConfigurationsWithTimeSpecification for
 * storage version 26. The code changes only the field name in the class description in the entity
 * pool and writes no instance values.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * Migrates the renamed field of the ProjectThresholdConfigurationsOption class.
 */
public class MigrateVersion26ProjectThresholdConfigurationsOption extends SerializedValueMigratorBase {
	public MigrateVersion26ProjectThresholdConfigurationsOption() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V26;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		SerializedClass thresholdConfigurationOptionClass = entityPool.findClass(
				"com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption");

		// If the pool has no description of this class, there is nothing to rename, so the step
		// returns without changes.
		if (thresholdConfigurationOptionClass == null) {
			return;
		}

		thresholdConfigurationOptionClass.getField("thresholdConfigurationsWithBaseline")
				.setName("thresholdConfigurationsWithTimeSpecification");
	}
}
