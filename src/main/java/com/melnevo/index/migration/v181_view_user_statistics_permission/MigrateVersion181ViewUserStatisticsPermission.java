package com.melnevo.index.migration.v181_view_user_statistics_permission;

import com.melnevo.core.migration.store.EStorageMigratorType;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import com.melnevo.index.migration.ClassNameMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrator that gives all global roles with the administrative services
 * permission the new permission 'View user statistics'.
 */
@ThreadSafe
public class MigrateVersion181ViewUserStatisticsPermission implements IPointwiseStorageMigrator {

	/**
	 * The permission class migrator to emulate class-names from the former
	 * permission model. This is necessary because the storage format and/or
	 * safe serialization uses full class names to identify objects.
	 * Therefore, after changing class names, migration is required during
	 * storage format migration.
	 */
	private final ClassNameMigrator permissionClassNameMigrator;

	/**
	 * Creates a new migrator that can map from the old format to the new
	 * format.
	 */
	public MigrateVersion181ViewUserStatisticsPermission() {
		permissionClassNameMigrator = new ClassNameMigrator();

		// Each stored class name is mapped to a local snapshot class, so records written under the
		// old names deserialize without the live permission model.
		permissionClassNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.roles.EGlobalPermission",
				V181EGlobalPermission.class);

		permissionClassNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.roles.RoleBase",
				V181RoleBase.class);

		permissionClassNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.roles.GlobalRole",
				V181GlobalRole.class);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V181;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		return "permissions";
	}

	/**
	 * {@inheritDoc} This migrator adds {@link V181EGlobalPermission the new
	 * view user statistics permission} to all global roles with the
	 * administrative services permission. In addition, this migrator accounts
	 * for the changes in the program structure of the permission model (e.g.,
	 * different names for packages and classes) via the
	 * {@link #permissionClassNameMigrator}.
	 */
	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Only keys with this prefix hold global roles; every other record in the store is passed
		// through unchanged.
		String globalRoleKey = "GLOBAL_ROLE#";
		String stringKey = StringUtils.bytesToString(key);

		if (stringKey.startsWith(globalRoleKey)) {
			// Values are LZ4-compressed serialized roles and must be decompressed before
			// deserializing, then compressed again on write.
			V181GlobalRole globalRole =
					(V181GlobalRole) permissionClassNameMigrator.deserialize(LZ4Utils.decompress(value));

			// Only roles that already hold administrative services access gain the new permission;
			// if the role already has it, adding it again leaves the set unchanged.
			if (globalRole.getPermissions().contains(V181EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
				globalRole.addPermission(V181EGlobalPermission.VIEW_USER_STATISTICS);

				return PairList.from(key, LZ4Utils.compress(permissionClassNameMigrator.serialize(globalRole)));
			}
		}

		// Records that need no change are returned with their original bytes, which avoids a
		// needless reserialization.
		return PairList.from(key, value);
	}
}
