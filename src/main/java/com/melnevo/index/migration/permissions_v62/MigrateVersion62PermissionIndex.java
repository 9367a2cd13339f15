/*
 * Converts a permissions store to the layout of storage version 62. migrate wraps both stores in
 * compressing convenience stores and first copies every role-assignment entry unchanged. It then
 * reads the role schema entry and deserializes it through the class name migrator into the
 * unmigrated class copies. Each non-default global and project role is then written as its own
 * entry in the migrated classes. The registrations in the constructor must be in place before any
 * deserialize or serialize call. An input without a schema entry may hold only assignments; any
 * other entry stops the migration with a StorageException.
 */
package com.melnevo.index.migration.permissions_v62;

import com.melnevo.index.migration.ClassNameMigrator;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.service.permissions.PermissionIndexKeyUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates Permission Index in Version 62: Replaces the EDIT_BLACKLIST
 * permission.
 */
public class MigrateVersion62PermissionIndex implements IBatchStorageMigrator {

	/**
	 * Maps the engine class names found in stored objects to local class copies. A single
	 * instance, filled once in the constructor, serves every call of migrate.
	 */
	private final ClassNameMigrator classNameMigrator;

	/** Initializes the class name migrator. */
	public MigrateVersion62PermissionIndex() {
		classNameMigrator = new ClassNameMigrator();

		// Registers each engine class name against its copy as it stood before version 62. The
		// deserialized role schema in migrateRoles is cast to these classes.
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.DefaultGlobalRoles",
				UnmigratedV62DefaultGlobalRoles.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.DefaultProjectRoles",
				UnmigratedV62DefaultProjectRoles.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EBasicRole",
				UnmigratedV62EBasicRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				UnmigratedV62EGlobalPermission.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.EProjectPermission",
				UnmigratedV62EProjectPermission.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.GlobalRole",
				UnmigratedV62GlobalRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.IRole",
				UnmigratedV62IRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.ProjectRole",
				UnmigratedV62ProjectRole.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.roles.RoleBase",
				UnmigratedV62RoleBase.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.permissions.RoleSchema",
				UnmigratedV62RoleSchema.class);

		// The same ten names are registered again against the migrated copies, the form of the
		// role objects that migrateGlobalRoles and migrateProjectRoles pass to serialize.
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.DefaultGlobalRoles",
				MigratedV62DefaultGlobalRoles.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.DefaultProjectRoles",
				MigratedV62DefaultProjectRoles.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EBasicRole",
				MigratedV62EBasicRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				MigratedV62EGlobalPermission.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.EProjectPermission",
				MigratedV62EProjectPermission.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.GlobalRole",
				MigratedV62GlobalRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.IRole",
				MigratedV62IRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.ProjectRole",
				MigratedV62ProjectRole.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.roles.RoleBase",
				MigratedV62RoleBase.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.permissions.RoleSchema",
				MigratedV62RoleSchema.class);
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Both sides use CompressingStore, so values are read and written through the same
		// compressing layer.
		ConvenientStore unmigratedPermissionsStore = new ConvenientStore(
				new CompressingStore(input));
		ConvenientStore migratedPermissionsStore = new ConvenientStore(
				new CompressingStore(output));
		// Assignments are copied before the role schema is even looked up, so they reach the
		// output whether or not a schema exists.
		transferRoleAssignments(unmigratedPermissionsStore,
				migratedPermissionsStore);

		migrateRoles(unmigratedPermissionsStore, migratedPermissionsStore);

	}

	@Override
	public EStorageSystemVersion getVersion() {

		// Ties this migrator to storage system version 62.
		return EStorageSystemVersion.STORAGE_SYSTEM_V62;
	}

	/**
	 * The role assignments are simply copied into the target index, because
	 * they are valid for both the migrated and unmigrated version.
	 */
	private static void transferRoleAssignments(
			ConvenientStore unmigratedPermissionsStore,
			ConvenientStore migratedPermissionsStore) throws StorageException {
		// Every entry under the assignment prefix comes back as key/value pairs and is put back
		// under identical keys. An empty result writes nothing.
		PairList<byte[], byte[]> rawUnmigratedRoleAssignments = unmigratedPermissionsStore
				.getEntriesStartingWith(
						UnmigratedV62PermissionIndexKeyUtils
								.createAllRoleAssignmentKeyPrefix());
		migratedPermissionsStore.put(rawUnmigratedRoleAssignments);
	}

	private void migrateRoles(ConvenientStore unmigratedPermissionsStore,
			ConvenientStore migratedPermissionsStore) throws StorageException {
		// The schema key is built as a string and converted to bytes for the lookup. A null result
		// means the input has no schema entry.
		byte[] rawUnmigratedV62RoleSchema = unmigratedPermissionsStore
				.get(StringUtils
						.stringToBytes(UnmigratedV62PermissionIndexKeyUtils
								.createRoleSchemaKey()));

		// Without a schema entry there are no custom roles; any other entry is of an unknown kind.
		if (rawUnmigratedV62RoleSchema == null) {
			ensureOnlyRoleAssignments(unmigratedPermissionsStore);
			return;
		}

		// The cast relies on the unmigrated RoleSchema registration above. The schema entry itself
		// is not written to the output; only the roles taken from it are.
		UnmigratedV62RoleSchema unmigratedRoleSchema = (UnmigratedV62RoleSchema) classNameMigrator
				.deserialize(rawUnmigratedV62RoleSchema);

		migrateGlobalRoles(unmigratedRoleSchema, migratedPermissionsStore);
		migrateProjectRoles(unmigratedRoleSchema, migratedPermissionsStore);

	}

	/**
	 * Fails if the store holds entries other than role assignments, whose form before version 62 is not known.
	 */
	private static void ensureOnlyRoleAssignments(ConvenientStore unmigratedPermissionsStore)
			throws StorageException {
		// Keys are compared as strings, so the assignment prefix is kept as a string here.
		String assignmentPrefix = UnmigratedV62PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix();
		// An empty prefix matches every entry, and only the keys are checked. With the assignment
		// prefix plus any suffix every key passes; the first other key throws and is named in the
		// message.
		for (byte[] rawKey : unmigratedPermissionsStore.getEntriesStartingWith("").extractFirstList()) {
			String key = StringUtils.bytesToString(rawKey);
			if (!key.startsWith(assignmentPrefix)) {
				throw new StorageException("Cannot migrate index 'permissions' to storage version 62: unknown entry '"
						+ key + "' without a role schema entry.");
			}
		}
	}

	/** Copies global roles to the new schema. */
	private void migrateGlobalRoles(
			UnmigratedV62RoleSchema unmigratedRoleSchema,
			ConvenientStore migratedPermissionStore) throws StorageException {
		// For example, a schema holding INSTANCE_ADMIN and one custom role named Auditors writes
		// exactly one entry, under the global role key for Auditors.
		for (UnmigratedV62GlobalRole unmigratedGlobalRole : unmigratedRoleSchema
				.getGlobalRoles()) {
			// Roles equal to the default instance admin get no entry in the output.
			if (unmigratedGlobalRole
					.equals(UnmigratedV62DefaultGlobalRoles.INSTANCE_ADMIN)) {
				// the default instance admin role is skipped
				continue;
			}
			// Name and description are copied unchanged, and the same readable name also builds
			// the entry key below.
			MigratedV62GlobalRole migratedGlobalRole = new MigratedV62GlobalRole(
					unmigratedGlobalRole.getReadableName(),
					unmigratedGlobalRole.getDescription(),
					migrateGlobalPermissionsFrom(unmigratedGlobalRole));

			migratedPermissionStore
					.putWithString(
							PermissionIndexKeyUtils
									.createGlobalRoleKey(unmigratedGlobalRole
											.getReadableName()),
							classNameMigrator.serialize(migratedGlobalRole));
		}

	}

	/** Migrates the permissions of the given global role. */
	private static Set<MigratedV62EGlobalPermission> migrateGlobalPermissionsFrom(
			UnmigratedV62GlobalRole unmigratedGlobalRole) {
		// A HashSet keeps no order and collapses equal permissions.
		Set<MigratedV62EGlobalPermission> migratedPermissions = new HashSet<>();
		for (UnmigratedV62EGlobalPermission unmigratedPermission : unmigratedGlobalRole
				.getPermissions()) {
			// Permissions are matched by constant name. valueOf throws IllegalArgumentException if
			// the migrated enum has no constant of that name, which ends the migration.
			migratedPermissions.add(MigratedV62EGlobalPermission
					.valueOf(unmigratedPermission.name()));
		}

		return migratedPermissions;
	}

	/**
	 * 1. Copies project roles to the new schema. 2. Permission EDIT_BLACKLIST
	 * is replaced by EXCLUDE_RED_FINDINGS and EXCLUDE_YELLOW_FINDINGS.
	 */
	private void migrateProjectRoles(
			UnmigratedV62RoleSchema unmigratedRoleSchema,
			ConvenientStore migratedPermissionStore) throws StorageException {
		// Same flow as migrateGlobalRoles, with the project admin default skipped and permissions
		// rewritten by migrateProjectPermissionsFrom.
		for (UnmigratedV62ProjectRole unmigratedProjectRole : unmigratedRoleSchema
				.getProjectRoles()) {
			if (unmigratedProjectRole
					.equals(UnmigratedV62DefaultProjectRoles.PROJECT_ADMIN)) {
				// the default project admin role is skipped
				continue;
			}
			// The migrated role is built from the readable name, the description and the rewritten
			// permission set.
			MigratedV62ProjectRole migratedProjectRole = new MigratedV62ProjectRole(
					unmigratedProjectRole.getReadableName(),
					unmigratedProjectRole.getDescription(),
					migrateProjectPermissionsFrom(unmigratedProjectRole));

			// Each role is stored under the project role key derived from its readable name.
			migratedPermissionStore
					.putWithString(
							PermissionIndexKeyUtils
									.createProjectRoleKey(unmigratedProjectRole
											.getReadableName()),
							classNameMigrator.serialize(migratedProjectRole));
		}

	}

	/**
	 * Migrates the permissions of the given project role. EDIT_BLACKLIST is
	 * replaced by EXCLUDE_RED_FINDINGS and EXCLUDE_YELLOW_FINDINGS.
	 */
	private static Set<MigratedV62EProjectPermission> migrateProjectPermissionsFrom(
			UnmigratedV62ProjectRole unmigratedProjectRole) {
		Set<MigratedV62EProjectPermission> migratedPermissions = new HashSet<>();
		for (UnmigratedV62EProjectPermission unmigratedPermission : unmigratedProjectRole
				.getPermissions()) {
			// EDIT_BLACKLIST expands into two permissions. A role holding EDIT_BLACKLIST and some
			// other permission P ends with EXCLUDE_RED_FINDINGS, EXCLUDE_YELLOW_FINDINGS and P.
			// The set absorbs any repeat of either new permission.
			if (unmigratedPermission == UnmigratedV62EProjectPermission.EDIT_BLACKLIST) {
				migratedPermissions
						.add(MigratedV62EProjectPermission.EXCLUDE_RED_FINDINGS);
				migratedPermissions
						.add(MigratedV62EProjectPermission.EXCLUDE_YELLOW_FINDINGS);
			} else {
				// Every constant other than EDIT_BLACKLIST needs a constant of the same name in
				// the migrated enum, or valueOf throws.
				migratedPermissions.add(MigratedV62EProjectPermission
						.valueOf(unmigratedPermission.name()));
			}
		}

		return migratedPermissions;
	}
}
