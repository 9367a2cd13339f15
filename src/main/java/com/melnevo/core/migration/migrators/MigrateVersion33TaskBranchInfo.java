package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;

/**
 * Converts the findings list of each task from a list of finding id strings to a
 * list of FindingIdWithBranch objects. The branch name of the new objects is
 * left empty (null).
 */
public class MigrateVersion33TaskBranchInfo extends SerializedValueMigratorBase {

	/** Constructor */
	public MigrateVersion33TaskBranchInfo() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		List<SerializedObject> serializedObject = entityPool.getRootEntities(SerializedObject.class);
		for (int i = 0; i < serializedObject.size(); i++) {
			migrateTask(entityPool, serializedObject.get(i));
		}
	}

	/**
	 * Replaces the finding id strings in the findings list of the given task by
	 * FindingIdWithBranch objects.
	 */
	private static void migrateTask(SerializedEntityPool entityPool, SerializedObject serializedTask) throws IOException {
		// A handle of 0 would mean a null list. This code does not check for it, so getEntity is
		// expected to fail on such a value.
		int findingsListHandle = (int) serializedTask.getFieldValue("findings");
		SerializedObject findingsList = entityPool.getEntity(findingsListHandle, SerializedObject.class);

		SerializedClass listClass = SerializationMigrationUtils.findClassInHierarchy(findingsList,
				ArrayList.class);

		// The list's elements are stored as post-field data of the ArrayList level of the class
		// hierarchy, so that field set has to be selected.
		SerializedClassValues fieldSets = findingsList
				.getFieldSet(findingsList.getPlainClassHierarchy().indexOf(listClass));

		for (int j = 0; j < fieldSets.getPostFieldData().size(); j++) {
			Object data = fieldSets.getPostFieldData().get(j);
			// Only entries that are handles (Integer) are candidates. Other post-field data, such
			// as the size, is left alone.
			if(data instanceof Integer) {
				String findingId = null;
				try {
					// Entries that cannot be read as strings are skipped, so already-migrated
					// object handles stay as they are.
					SerializedStringObject stringObject = entityPool.getEntity((int) data, SerializedStringObject.class);
					findingId = stringObject.getValue();
				} catch (IOException e) {
					//If reference is not SerializedStringObject, just continue.
					continue;
				}

				SerializedObject taskFinding = createTaskFindingObject(entityPool, findingId);
				// The handle is replaced in place at the same index, so the list order is kept.
				fieldSets.getPostFieldData().set(j, taskFinding.getHandle());
			}
		}
	}

	/**
	 * Create a new SerializedObject for deserialization type FindingIdWithBranch with the finding id value and no
	 * branch.
	 */
	private static SerializedObject createTaskFindingObject(SerializedEntityPool entityPool, String findingId)
			throws IOException {
		// The object has two field slots, one for findingId and one for branchName.
		SerializedObject taskFindingObject = new SerializedObject(getOrCreateTaskFindingClass(entityPool),
				Arrays.asList(new SerializedClassValues(2)), entityPool);

		taskFindingObject.setFieldValue("findingId",
				new SerializedStringObject(findingId, entityPool).getHandle());
		// A handle of 0 encodes a null reference, so branchName stays null.
		taskFindingObject.setFieldValue("branchName", 0);
		return taskFindingObject;
	}

	/**
	 * Create a new SerializedClass for deserialization type FindingIdWithBranch if it does no already exists and return
	 * its handle.
	 */
	private static int getOrCreateTaskFindingClass(SerializedEntityPool entityPool) {
		String name = "org.solmerio.engine.service.shared.data.FindingIdWithBranch";
		// The class is looked up first so that every created finding object shares a single class
		// descriptor.
		SerializedClass clazz = entityPool.findClass(name);
		if (clazz == null) {
			// class descriptor flag 2 marks a serializable class
			clazz = new SerializedClass(name, 1, (byte) 2, entityPool);
			clazz.addField(new SerializedObjectField("findingId",
					SerializedObjectField.createJvmNotationFromPlainClassName(String.class.getName())));
			clazz.addField(new SerializedObjectField("branchName",
					SerializedObjectField.createJvmNotationFromPlainClassName(String.class.getName())));
		}

		return clazz.getHandle();
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V33;
	}
}
