package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.transaction.TransactionalStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.permissions.roles.RoleBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for storing all permission related assignments.
 */
@Index(name = "permissions", options = {
		EStorageOption.BACKUP, EStorageOption.COMPRESSED })
public class PermissionIndex extends IndexBase implements IGlobalIndex {

	/** Lock for ensuring exclusive update access. */
	private static final String PERMISSION_INDEX_UPDATE_LOCK = "PERMISSION_INDEX_UPDATE_LOCK";

	/**
	 * Coordinates the update of the internal caches during a permission change.
	 */
	private static PermissionCache permissionCache;

	/** Constructor */
	public PermissionIndex(IStore store) {
		super(store);
	}

	/**
	 * Initializes the permission cache if not done yet. Receives a message
	 * broker for sending of permission cache updates.
	 */
	public static synchronized void initializePermissionCache(
			IMessageBroker messageBroker) {
		// Later calls with a different broker are ignored, and the first broker stays in use.
		if (permissionCache == null) {
			permissionCache = new PermissionCache(messageBroker);
		}
	}

	/** Returns the permission cache in this instance. */
	public static synchronized PermissionCache getPermissionCache() {
		CCSMAssert.isNotNull(permissionCache,
				"Must initialize permission cache before requesting permissions.");
		return permissionCache;
	}

	/**
	 * Loads multiple role assignments at once. Returns empty assignments for
	 * subjects that have no assignments set. The result will be ordered the
	 * same way as the subjects.
	 */
	public List<SubjectRoleAssignments> getSubjectRoleAssignments(
			List<ISubject> subjects) throws StorageException {
		List<String> roleAssignmentKeys = CollectionUtils.map(subjects,
				PermissionIndexKeyUtils::createRoleAssignmentKey);

		List<byte[]> serializedRoleAssignments = store
				.getWithStrings(roleAssignmentKeys);

		List<SubjectRoleAssignments> roleAssignments = new ArrayList<>(
				serializedRoleAssignments.size());
		// Assumes getWithStrings returns one entry per key, in key order, with a value that
		// deserializes to null for a missing key. That null is replaced by an empty assignment for
		// the subject at the same index.
		for (int i = 0; i < serializedRoleAssignments.size(); i++) {
			SubjectRoleAssignments roleAssignment = StorageUtils
					.<SubjectRoleAssignments> deserialize(
							serializedRoleAssignments.get(i));
			if (roleAssignment == null) {
				ISubject subject = subjects.get(i);
				roleAssignments.add(new SubjectRoleAssignments(
						subject.getSubjectType(), subject.getSubjectId()));
			} else {
				roleAssignments.add(roleAssignment);
			}
		}
		return roleAssignments;
	}

	/**
	 * Change role assignments for given subject and instance. Any added roles
	 * are assigned and any removed roles removed. Roles are matched to the
	 * corresponding instances ({@link SubjectRoleAssignments}) based on their
	 * name in the role schema in {@link ConvenientStore}.
	 */
	private static <T, V extends IRole<T>> void alterRoleAssignments(
			ConvenientStore transactionalStore, RoleChange roleChange,
			Function<String, V> roleResolver,
			BiConsumer<SubjectRoleAssignments, V> roleAssignmentAdder,
			BiConsumer<SubjectRoleAssignments, V> roleAssignmentRemover)
					throws StorageException {
		// remove first, so roles that are both removed and added stay assigned
		alterRoleAssignments(transactionalStore, roleChange.removedRoles,
				roleResolver, roleAssignmentRemover);

		// A role listed as both removed and added ends up assigned, because the add runs last.
		// Running the add first would make it end up unassigned.
		alterRoleAssignments(transactionalStore, roleChange.addedRoles,
				roleResolver, roleAssignmentAdder);
	}

	/**
	 * Overload for internal use that handles clustering and loading of the
	 * relevant role assignments. Expects a set of role assignments with roles
	 * of the same type.
	 */
	private static <T, V extends IRole<T>> void alterRoleAssignments(
			ConvenientStore transactionalStore, Set<RoleAssignment> roleChange,
			Function<String, V> roleResolver,
			BiConsumer<SubjectRoleAssignments, V> assignmentChanger)
					throws StorageException {
		// Groups role names by subject, so each subject's stored assignments are read, changed and
		// written exactly once per batch. Duplicate role names for the same subject collapse in
		// the set.
		SetMap<Pair<ESubjectType, String>, String> roleNamesByKey = new SetMap<>();
		roleChange.forEach(assignment -> roleNamesByKey.add(
				new Pair<>(assignment.subjectType, assignment.subjectId),
				assignment.roleName));

		// The key list and the subject list share one order, so index i relates the subject, the
		// store key and the loaded value. Both lists are built from this single copy for that
		// reason.
		List<Pair<ESubjectType, String>> subjectsOrdered = new ArrayList<>(
				roleNamesByKey.getKeys());
		List<String> keys = CollectionUtils.map(subjectsOrdered,
				pair -> PermissionIndexKeyUtils.createRoleAssignmentKey(
						pair.getFirst(), pair.getSecond()));

		ConvenientStore store = new ConvenientStore(transactionalStore);
		List<byte[]> values = store.getWithStrings(keys);

		PairList<String, byte[]> updatedAssignments = new PairList<>(
				keys.size());
		for (int i = 0; i < keys.size(); i++) {
			SubjectRoleAssignments roleAssignment = StorageUtils
					.<SubjectRoleAssignments> deserialize(values.get(i));
			Pair<ESubjectType, String> subjectPair = subjectsOrdered.get(i);
			if (roleAssignment == null) {
				roleAssignment = new SubjectRoleAssignments(
						subjectPair.getFirst(), subjectPair.getSecond());
			}

			for (String roleName : roleNamesByKey
					.getCollectionOrEmpty(subjectPair)) {
				V resolvedRole = roleResolver.apply(roleName);
				// An unknown role name aborts the whole transaction, so no subject in the batch is
				// changed and the cache is not invalidated.
				if (resolvedRole == null) {
					throw new StorageException(
							"Role doesn't exist: " + roleName);
				}

				assignmentChanger.accept(roleAssignment, resolvedRole);
			}

			// Every subject named in the change is written back, including subjects that had no
			// stored entry before, which get a fresh empty assignment holding the change.
			updatedAssignments.add(keys.get(i),
					StorageUtils.serialize(roleAssignment));
		}

		store.putWithStrings(updatedAssignments);
	}

	/**
	 * Sets the given role type as the role on the given project. This is the
	 * primary transition method for changing project roles.
	 */
	private void alterProjectRole(String projectIdOrAlias, RoleChange roleChange)
			throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			RoleSchema schema = getRoleSchema();
			alterRoleAssignments(transactionalStore, roleChange,
					(roleName) -> schema.getProjectRole(roleName),
					(roleAssignment, role) -> roleAssignment
							.addProjectRole(projectIdOrAlias, role),
					(roleAssignment, role) -> roleAssignment
							.removeProjectRole(projectIdOrAlias, role));
		}, "Role assignment change for project " + projectIdOrAlias + ": "
				+ roleChange);
	}

	/**
	 * Change role assignments for given subject and project.
	 * 
	 * @see PermissionIndex#alterRoleAssignments(ConvenientStore, RoleChange,
	 *      Function, BiConsumer, BiConsumer)
	 */
	void changeProjectRoleAssignments(String projectIdOrAlias,
			RoleChange roleChange) throws StorageException {
		alterProjectRole(projectIdOrAlias, roleChange);
	}

	/**
	 * Assigns given subject to be Project Admin of given projectId or alias.
	 * Role assignment is stored for both the id and the alias, if present.
	 */
	void makeProjectAdmin(ISubject subject, ProjectInfo projectInfo)
			throws StorageException {
		// exclude a missing id or alias from the set
		Set<String> ids = Stream
				.of(projectInfo.getId(), projectInfo.getAlias())
				.filter(idOrAlias -> idOrAlias != null)
				.collect(Collectors.toSet());

		for (String id : ids) {
			// Each id or alias runs in its own transaction. If the second one fails, the first
			// stays committed.
			alterProjectRole(id,
					new RoleChange(subject,
							DefaultProjectRoles.PROJECT_ADMIN.getReadableName()));
		}
	}

	/** Returns the key value entries of all stored role assignments */
	private PairList<byte[], byte[]> getAllRoleAssignments()
			throws StorageException {
		return new ConvenientStore(store).getEntriesStartingWith(
				PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
	}

	/**
	 * Iterates over all role assignments in instance and performs given method
	 * on each one.
	 */
	private void iterateRolesAssignments(
			Consumer<SubjectRoleAssignments> roleConsumer)
					throws StorageException {

		PairList<byte[], byte[]> allRoleAssignments = getAllRoleAssignments();
		for (Pair<byte[], byte[]> keyAndSerializedRole : allRoleAssignments) {
			roleConsumer.accept(StorageUtils.<SubjectRoleAssignments> deserialize(
					keyAndSerializedRole.getSecond()));
		}
	}

	/**
	 * Returns all roles for specified instance id and also includes roles
	 * assigned globally. The source for these roles (for instance role mappings
	 * or instance independent role mappings) is serialized in
	 * {@link RoleAssignmentWithGlobalInfo}.
	 */
	private Set<RoleAssignmentWithGlobalInfo> getRoles(
			Function<SubjectRoleAssignments, Set<String>> instanceRolesLoader,
			Function<SubjectRoleAssignments, Set<String>> globalRoleLoader)
					throws StorageException {

		Set<RoleAssignmentWithGlobalInfo> assignments = new HashSet<>();
		iterateRolesAssignments(assignment -> {
			Set<String> rolesOnInstance = instanceRolesLoader.apply(assignment);
			Set<String> globalRoles = globalRoleLoader.apply(assignment);
			globalRoles.forEach(role -> assignments
					.add(createRoleAssignment(assignment, role, true)));

			// A subject with no roles on this instance can still hold global roles, which is why
			// the global roles are added before this early return.
			if (rolesOnInstance == null) {
				return;
			}

			rolesOnInstance.forEach(role -> assignments
					.add(createRoleAssignment(assignment, role, false)));
		});

		return assignments;
	}

	/**
	 * Gets all global roles assigned to subject.
	 * 
	 * @return An empty set if no roles are assigned
	 */
	public Set<String> getGlobalRoles(ESubjectType subjectType,
			String subjectId) throws StorageException {
		// A missing entry returns an empty set. Otherwise the set comes straight from the stored
		// assignment.
		SubjectRoleAssignments roleAssignments = StorageUtils
				.<SubjectRoleAssignments> deserialize(store.getWithString(
						PermissionIndexKeyUtils.createRoleAssignmentKey(
								subjectType, subjectId)));

		if (roleAssignments == null) {
			return CollectionUtils.emptySet();
		} else {
			return roleAssignments.getGlobalRoleNames();
		}
	}

	/**
	 * Returns all basic roles for specified instance id and also includes roles
	 * assigned globally. The source for these roles (for instance role mappings
	 * or instance independent role mappings) is serialized in
	 * {@link RoleAssignmentWithGlobalInfo}
	 */
	public Set<RoleAssignmentWithGlobalInfo> getBasicRoles(
			EBasicPermissionScope scope, String instanceId)
					throws StorageException {
		return getRoles(
				assignment -> assignment.getBasicRoles(scope).get(instanceId),
				assignment -> assignment.getGlobalBasicRoles(scope));
	}

	/**
	 * Create a role assignment from a stored assignment and a separate role
	 * name.
	 * 
	 * @param isGlobal
	 *            Must be true if the assignment was defined as a global role
	 *            assignment.
	 */
	private static RoleAssignmentWithGlobalInfo createRoleAssignment(
			SubjectRoleAssignments roleAssignment, String roleName,
			boolean isGlobal) {

		return new RoleAssignmentWithGlobalInfo(roleAssignment.getSubjectType(),
				roleAssignment.getSubjectId(), roleName, isGlobal);
	}

	/**
	 * Returns all project roles for specified project id or alias and also
	 * includes roles assigned globally. The source for these roles (for
	 * instance role mappings or instance independent role mappings) is
	 * serialized in {@link RoleAssignmentWithGlobalInfo}
	 */
	public Set<RoleAssignmentWithGlobalInfo> getProjectRoles(
			String projectIdOrAlias) throws StorageException {
		return getRoles(
				assignment -> assignment.getProjectRoles().get(projectIdOrAlias),
				assignment -> assignment.getGlobalProjectRoles());
	}

	/**
	 * Sets the given role type as the role on the given instance. This is the
	 * primary transition method for changing role assignments from the backend.
	 */
	private void alterBasicRoleAssignments(EBasicPermissionScope permissionScope,
			String objectId, RoleChange roleChange) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			RoleSchema schema = getRoleSchema();
			alterRoleAssignments(transactionalStore, roleChange,
					(roleName) -> schema.getBasicRole(roleName),
					(roleAssignment, role) -> roleAssignment
							.addBasicRole(permissionScope, objectId, role),
					(roleAssignment, role) -> roleAssignment
							.removeBasicRole(permissionScope, objectId, role));
		}, "Role assignment change for instance " + objectId + " in scope "
				+ permissionScope + ": " + roleChange);
	}

	/**
	 * Change role assignments for objectId in scope and given subject. Any
	 * added roles are assigned and removed roles removed.
	 * 
	 * @see PermissionIndex#alterRoleAssignments(ConvenientStore, RoleChange,
	 *      Function, BiConsumer, BiConsumer)
	 */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope,
			String objectId, RoleChange roleChange) throws StorageException {
		alterBasicRoleAssignments(permissionScope, objectId, roleChange);
	}

	/**
	 * Make given subject owner for given object in specified scope
	 */
	public void makeOwner(ISubject subject,
			EBasicPermissionScope permissionScope, String objectId)
					throws StorageException {
		alterBasicRoleAssignments(permissionScope, objectId, new RoleChange(
				subject, EBasicRole.OWNER.getReadableName()));
	}

	/**
	 * Sets the given role type as a global role.
	 */
	private void alterGlobalRoleAssignments(RoleChange roleChange)
			throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			RoleSchema schema = getRoleSchema();
			alterRoleAssignments(transactionalStore, roleChange,
					(roleName) -> schema.getGlobalRole(roleName),
					(roleAssignment, role) -> roleAssignment.addGlobalRole(role),
					(roleAssignment,
							role) -> roleAssignment.removeGlobalRole(
									role.getReadableName()));
		}, "Performing role change for global roles: " + roleChange);
	}

	/**
	 * Change global roles for given subject. Any added roles are assigned and
	 * removed roles removed.
	 * 
	 * @see PermissionIndex#alterRoleAssignments(ConvenientStore, RoleChange,
	 *      Function, BiConsumer, BiConsumer)
	 */
	void changeGlobalRoleAssignments(RoleChange roleChange)
			throws StorageException {
		alterGlobalRoleAssignments(roleChange);
	}

	/** Assigns given subject to be Instance Admin. */
	void makeInstanceAdmin(ISubject subject) throws StorageException {
		alterGlobalRoleAssignments(new RoleChange(subject,
				DefaultGlobalRoles.INSTANCE_ADMIN.getReadableName()));
	}

	/**
	 * Sets the given role type as a global project role.
	 */
	private void alterGlobalProjectRoleAssignments(RoleChange roleChange)
			throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			RoleSchema schema = getRoleSchema();
			alterRoleAssignments(transactionalStore, roleChange,
					(roleName) -> schema.getProjectRole(roleName),
					(roleAssignment, role) -> roleAssignment
							.addGlobalProjectRole(role),
					(roleAssignment,
							role) -> roleAssignment.removeGlobalProjectRole(role));
		}, "Performing global project role change: " + roleChange);
	}

	/**
	 * Change global project roles for given subject. Any added roles are
	 * assigned and removed roles removed.
	 * 
	 * @see PermissionIndex#alterRoleAssignments(ConvenientStore, RoleChange,
	 *      Function, BiConsumer, BiConsumer)
	 */
	void changeGlobalProjectRoleAssignments(RoleChange roleChange)
			throws StorageException {
		alterGlobalProjectRoleAssignments(roleChange);
	}

	void assignGlobalProjectRole(ISubject subject, String roleName)
			throws StorageException {
		alterGlobalProjectRoleAssignments(new RoleChange(subject, roleName));
	}

	/**
	 * Changes the given subjects global instance roles by removing and
	 * assigning the specified roles.
	 */
	private void alterGlobalBasicRoleAssignments(EBasicPermissionScope permissionScope,
			RoleChange roleChange) throws StorageException, AssertionError {
		performUpdateTransaction(transactionalStore -> {
			RoleSchema schema = getRoleSchema();
			alterRoleAssignments(transactionalStore, roleChange,
					(roleName) -> schema.getBasicRole(roleName),
					(roleAssignment,
							role) -> roleAssignment
									.addGlobalBasicRole(permissionScope, role),
					(roleAssignment, role) -> roleAssignment
							.removeGlobalBasicRole(permissionScope, role));
		}, "Performing global instance role change for scope " + permissionScope
				+ ": " + roleChange);
	}

	/**
	 * Alter given object scope global role assignment.
	 * 
	 * @see PermissionIndex#alterRoleAssignments(ConvenientStore, RoleChange,
	 *      Function, BiConsumer, BiConsumer)
	 */
	void changeGlobalBasicRoleAssignments(EBasicPermissionScope permissionScope,
			RoleChange roleChange) throws StorageException, AssertionError {
		alterGlobalBasicRoleAssignments(permissionScope, roleChange);
	}

	/**
	 * Assigns the given basic role to the given subject globally in the given
	 * scope.
	 */
	void assignGlobalBasicRole(ISubject subject, String roleName,
			EBasicPermissionScope permissionScope)
					throws StorageException, AssertionError {
		alterGlobalBasicRoleAssignments(permissionScope,
					new RoleChange(subject, roleName));
	}

	/**
	 * Alters the current role schema via the roleSchemaChanger and saves the
	 * entire updated role schema. Makes sure to remove any stored global or
	 * project roles that are no longer part of the schema.
	 */
	private void updateRoleSchema(ConvenientStore transactionalStore,
			CollectionUtils.ConsumerWithException<RoleSchema, StorageException> roleSchemaChanger)
					throws StorageException {
		// The schema is read from the committed store, not the transactional one. So a schema
		// change only sees changes made earlier in the same transaction if they were already
		// committed.
		RoleSchema roleSchema = getRoleSchema();

		// These name sets are taken before the changer runs. Names still left in them after
		// updateRoles has run belong to roles removed from the schema, and their stored keys are
		// deleted.
		Set<String> globalRoleNamesCopy = getRoleNamesFrom(
				roleSchema.getGlobalRoles(), "Instance Admin");

		Set<String> projectRoleNamesCopy = getRoleNamesFrom(
				roleSchema.getProjectRoles(), "Project Administrator");

		roleSchemaChanger.accept(roleSchema);

		updateRoles(roleSchema.getGlobalRoles(), globalRoleNamesCopy,
				"Instance Admin",
				transactionalStore, PermissionIndexKeyUtils::createGlobalRoleKey);

		updateRoles(roleSchema.getProjectRoles(), projectRoleNamesCopy,
				"Project Administrator",
				transactionalStore,
				PermissionIndexKeyUtils::createProjectRoleKey);
	}

	/**
	 * Returns a set of role names.
	 * 
	 * @param roles
	 *            the roles to be taken from
	 * @param defaultRoleName
	 *            non-updatable roles that should not be included
	 */
	private <T extends RoleBase> Set<String> getRoleNamesFrom(Set<T> roles, String defaultRoleName) {

		return roles.stream().map(RoleBase::getReadableName)
				.filter(roleName -> !roleName.equals(defaultRoleName))
				.collect(Collectors.toSet());
	}

	/** Updates (i.e. stores/removes) the relevant roles with the given names. */
	private <T extends RoleBase> void updateRoles(Set<T> roles, Set<String> roleNamesCopy, String defaultRoleName,
			ConvenientStore transactionalStore, Function<String, String> createStorageKey)
			throws StorageException {

		for (T role : roles) {

			// skip update of default role
			if (role.getReadableName().equals(defaultRoleName)) {
				continue;
			}

			transactionalStore.putWithString(createStorageKey.apply(role.getReadableName()),
					StorageUtils.serialize(role));

			// remove role name from copy because its value was just updated
			roleNamesCopy.remove(role.getReadableName());
		}

		// remove stored roles that are no longer part of the schema
		for (String roleName : roleNamesCopy) {
			transactionalStore.removeWithString(createStorageKey.apply(roleName));
		}
	}

	/** Writes this role as a new global role in the role schema. */
	void setGlobalRole(String oldRoleName, GlobalRole role)
			throws StorageException {
		setRoleInSchema(oldRoleName, role,
				roleSchema -> roleSchema.setGlobalRole(oldRoleName, role),
				(roleAssignment) -> roleAssignment.renameGlobalRole(oldRoleName,
						role),
				"Writing new global role: " + role.getReadableName());
	}

	/** Removes this global role with the given name from the role schema. */
	void removeGlobalRole(String roleName) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			updateRoleSchema(transactionalStore,
					(roleSchema) -> roleSchema.deleteGlobalRole(roleName));
			// The schema entry and the assignments referring to the role are removed in the same
			// transaction, so the stored state stays consistent if either step fails.
			updateAllRoleAssignments(transactionalStore,
					role -> role.removeGlobalRole(roleName));
		}, "Removing role: " + roleName);
	}

	/** Removes this project role with the given name from the role schema. */
	void removeProjectRole(String roleName) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			updateRoleSchema(transactionalStore,
					(roleSchema) -> roleSchema.deleteProjectRole(roleName));
			updateAllRoleAssignments(transactionalStore,
					role -> role.deleteProjectRole(roleName));
		}, "Removing role: " + roleName);
	}

	/** Writes this role as a new global role in the role schema. */
	void setGlobalRole(GlobalRole role) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			updateRoleSchema(transactionalStore,
					(roleSchema) -> roleSchema.setGlobalRole(null, role));
		}, "Writing new global role: " + role.getReadableName());
	}

	/**
	 * Loads all role assignments in the permission index, lets the given
	 * changer modify them and stores the updated assignments in the given
	 * transactional store.
	 */
	private static void updateAllRoleAssignments(
			ConvenientStore transactionalStore,
			Consumer<SubjectRoleAssignments> assignmentChanger)
					throws StorageException {
		PairList<byte[], byte[]> currentAssignments = transactionalStore
				.getEntriesStartingWith(
						PermissionIndexKeyUtils.createAllRoleAssignmentKeyPrefix());
		PairList<byte[], byte[]> updatedAssignments = new PairList<>(
				currentAssignments.size());
		for (Pair<byte[], byte[]> keyAndSerializedAssignment : currentAssignments) {
			SubjectRoleAssignments assignment = StorageUtils
					.<SubjectRoleAssignments> deserialize(
							keyAndSerializedAssignment.getSecond());
			assignmentChanger.accept(assignment);
			updatedAssignments.add(keyAndSerializedAssignment.getFirst(),
					StorageUtils.serialize(assignment));
		}

		// Every assignment is rewritten, even ones the changer left unchanged. The cost grows with
		// the number of subjects, not with the number of affected ones.
		transactionalStore.put(updatedAssignments);
	}

	/** Checks if role was merely added or really renamed. */
	private static boolean isRoleRename(String oldRoleName, IRole<?> role) {
		// An empty or null old name means the role is new. The same name means an in-place update,
		// and in both cases the assignments are left unchanged.
		return !StringUtils.isEmpty(oldRoleName)
				&& !oldRoleName.equals(role.getReadableName());
	}

	/**
	 * Sets the new role and if the role was renamed properly propagates it also
	 * into all possible role assignments (meaning into all role assignments in
	 * the backing store).
	 */
	private void setRoleInSchema(String oldRoleName, IRole<?> role,
			CollectionUtils.ConsumerWithException<RoleSchema, StorageException> roleSchemaUpdater,
			Consumer<SubjectRoleAssignments> roleAssignmentUpdater, String updateMessage)
					throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			updateRoleSchema(transactionalStore, roleSchemaUpdater);
			// Only real renames rewrite every stored assignment, because assignments refer to
			// roles by name and would otherwise point to the old name.
			if (isRoleRename(oldRoleName, role)) {
				updateAllRoleAssignments(transactionalStore,
						roleAssignmentUpdater);
			}
		}, updateMessage);
	}

	/** Writes this role as a new project role in schema. */
	void setProjectRole(String oldRoleName, ProjectRole role)
			throws StorageException {
		setRoleInSchema(oldRoleName, role,
				roleSchema -> roleSchema.setProjectRole(oldRoleName, role),
				roleAssignment -> roleAssignment.renameProjectRole(oldRoleName,
						role),
				"Writing new project role: " + role.getReadableName());
	}

	/** Writes this new project role into the role schema. */
	void setProjectRole(ProjectRole role) throws StorageException {
		performUpdateTransaction(transactionalStore -> {
			updateRoleSchema(transactionalStore,
					roleSchema -> roleSchema.setProjectRole(null, role));
		}, "Writing new project role: " + role.getReadableName());
	}

	/**
	 * Returns the full role schema.
	 */
	public RoleSchema getRoleSchema() throws StorageException {
		RoleSchema roleSchema = new RoleSchema();

		PairList<byte[], byte[]> currentGlobalRoles = store
				.getEntriesStartingWith(
						PermissionIndexKeyUtils.createAllGlobalRoleKeyPrefix());
		for (Pair<byte[], byte[]> keyAndSerializedGlobalRole : currentGlobalRoles) {
			GlobalRole globalRole = StorageUtils.<GlobalRole> deserialize(
					keyAndSerializedGlobalRole.getSecond());
			// Entries are keyed by their stored readable name. If two stored values share a name,
			// the one iterated later wins.
			roleSchema.setGlobalRole(globalRole.getReadableName(), globalRole);
		}

		PairList<byte[], byte[]> currentProjectRoles = store
				.getEntriesStartingWith(
						PermissionIndexKeyUtils.createAllProjectRoleKeyPrefix());
		for (Pair<byte[], byte[]> keyAndSerializedProjectRole : currentProjectRoles) {
			ProjectRole projectRole = StorageUtils.<ProjectRole> deserialize(
					keyAndSerializedProjectRole.getSecond());
			roleSchema.setProjectRole(projectRole.getReadableName(),
					projectRole);
		}

		return roleSchema;
	}

	/**
	 * Manually invalidates permission cache. This method can be called e.g. to
	 * manually invalidate the cache after some permission concerning changes
	 * have been made.
	 */
	public static void invalidatePermissionCache(String reasonMessage) {
		// This does not go through getPermissionCache, so calling it before initialization throws
		// a NullPointerException instead of the assertion message.
		permissionCache.invalidateCache(reasonMessage);
	}

	/**
	 * Performs the operation in the given update with a locked and commited
	 * transaction. Also invalidates the permission cache synchronously under
	 * the permission cache lock.
	 * 
	 * @param updateMessage
	 *            Message why this update was done.
	 * @param transactionalOperation
	 *            Operation to be done in a locked transaction.
	 */
	private void performUpdateTransaction(
			CollectionUtils.ConsumerWithException<ConvenientStore, StorageException> transactionalOperation,
			String updateMessage) throws StorageException {
		// The store-level lock serializes permission writers across all users of this store, and
		// the monitor on the shared cache keeps readers from seeing the cache between commit and
		// invalidation. The lock is taken before the monitor, so any code that nests the two must
		// use the same order to avoid deadlock.
		Lock lock = store.obtainLock(PERMISSION_INDEX_UPDATE_LOCK);
		TransactionalStore transactionalStore = new TransactionalStore(store);
		lock.lock();
		// This synchronizes on the static cache, so calling it before initializePermissionCache
		// fails with a NullPointerException.
		synchronized (permissionCache) {
			try {
				transactionalOperation
						.accept(new ConvenientStore(transactionalStore));
				transactionalStore.commit();
				// Invalidation runs only after a successful commit. If the operation or the commit
				// throws, the cache is left untouched and the uncommitted transactional store is
				// dropped.
				invalidatePermissionCache(updateMessage);
			} finally {
				// Only the store lock is released here. The monitor on the cache is released by
				// leaving the synchronized block, which also happens when an exception propagates.
				lock.unlock();
			}
		}
	}
}
