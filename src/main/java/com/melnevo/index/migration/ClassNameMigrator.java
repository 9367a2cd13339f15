package com.melnevo.index.migration;

import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Translates class names during the serialization and deserialization process. */
public class ClassNameMigrator {

	/**
	 * Classes under this prefix are the only project classes allowed in a graph before the rename
	 * on serialization and after the rename on deserialization; everything else must be a Java
	 * type.
	 */
	private static final String MELNEVO_MIGRATION_PACKAGE_PREFIX = "com.melnevo.index.migration";

	/**
	 * Matches class names made of optional array brackets and one upper-case letter, such as "I"
	 * or "[[J", which are how primitive types and primitive arrays are named.
	 */
	private static final Pattern PRIMITIVE_TYPE_PATTERN = Pattern.compile("\\[*[A-Z]");

	/**
	 * List of mappings from original to intermediate class names used during the migration. Problematic classes are
	 * renamed to these intermediate classes during deserialization.
	 */
	private final PairList<String, String> intermediateClasses = new PairList<>();

	/**
	 * List of mappings from original to unmigrated class names used during the migration. Problematic classes are
	 * renamed to these replacement classes during deserialization.
	 */
	private final PairList<String, String> unmigratedClasses = new PairList<>();

	/**
	 * List of mappings from serialized class names to the names of the migrated classes used during the migration.
	 */
	private final PairList<String, String> migratedClasses = new PairList<>();

	/**
	 * Registers the fact that an intermediate class implementation is necessary for the class named
	 * {@code fullyQualifiedClassName}.
	 */
	public void registerIntermediateClass(String fullyQualifiedClassName, Class<?> intermediateClass) {
		// Strips package and outer classes, so "a.b.Outer$Inner" yields "Inner"; the intermediate
		// class's simple name must end with this so the two stay recognisably paired.
		String originalSimpleClassName = StringUtils
				.getLastPart(StringUtils.getLastPart(fullyQualifiedClassName, '.'), '$');
		CCSMAssert.isTrue(intermediateClass.getSimpleName().endsWith(originalSimpleClassName),
				intermediateClass + " does not end with " + originalSimpleClassName);

		// Order of registration is kept and the renames later run in this order.
		intermediateClasses.add(fullyQualifiedClassName, intermediateClass.getName());
	}

	/**
	 * Register the fact that entities of the given {@code migratedClass} are serialized with the class name
	 * {@code newClassName}.
	 */
	public void registerMigratedClass(String newClassName, Class<?> migratedClass) {
		// Stored as (serialized name, Java class name), the same orientation as the other lists,
		// so renames run Second to First when writing.
		migratedClasses.add(newClassName, migratedClass.getName());
	}

	/**
	 * Register that entities of the class named {@code oldClassName} are deserialized as the given
	 * {@code unmigratedClass}.
	 */
	public void registerUnmigratedClass(String oldClassName, Class<?> unmigratedClass) {
		unmigratedClasses.add(oldClassName, unmigratedClass.getName());
	}

	/**
	 * Rename all entity pool class names to the intermediate and unmigrated names. This is used during
	 * deserialization.
	 */
	public void renameToIntermediateNames(SerializedEntityPool entityPool) {
		// Intermediate renames run before unmigrated renames; if an old name appears in both
		// lists, the first rename wins because the old name is gone afterwards.
		for (Pair<String, String> intermediateClassPair : intermediateClasses) {
			entityPool.renameClass(intermediateClassPair.getFirst(), intermediateClassPair.getSecond());
		}
		for (Pair<String, String> unmigratedClassPair : unmigratedClasses) {
			entityPool.renameClass(unmigratedClassPair.getFirst(), unmigratedClassPair.getSecond());
		}
	}

	/** Serialize the given entity, renaming its classes to the serializable names. */
	public byte[] serialize(Serializable serializable) throws StorageException {
		// The object is serialized normally first and then rewritten as an entity pool, so the
		// class names in the stored bytes differ from the live classes.
		try {
			byte[] serializedValue = SerializationUtils.serializeToByteArray(serializable);
			SerializedEntityPool entityPool = SerializedEntityParser.parse(serializedValue);
			// Before the rename every project class must live in the migration package; any other
			// class would be stored under a name that the rename step never maps.
			entityPool.assertAllPlainClassNamesMatch(
					className -> isJavaType(className) || className.startsWith(MELNEVO_MIGRATION_PACKAGE_PREFIX),
					"Class name not allowed during serialization before rename");
			renameToSerializableNames(entityPool);
			// After the rename no migration-package name may remain, which fails when a migration
			// class was used without registering its serialized name.
			entityPool.assertAllPlainClassNamesMatch(
					className -> isJavaType(className) || !className.startsWith(MELNEVO_MIGRATION_PACKAGE_PREFIX),
					"Class name not allowed during serialization after rename");
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Return whether the given name is a {@link Class#getName()} for a Java type. */
	private static boolean isJavaType(String className) {
		// Arrays of objects such as "[Ljava.lang.String;" are not matched by the pattern and count
		// as Java types only if they start with "java.".
		return className.startsWith("java.") || PRIMITIVE_TYPE_PATTERN.matcher(className).matches();
	}

	/**
	 * Rename all entities tagged as of the intermediate type to the serializable name. This is used during
	 * serialization.
	 */
	private void renameToSerializableNames(SerializedEntityPool entityPool) {
		// Reverses the deserialization renames; unmigrated classes are read-only and so have no
		// reverse mapping here.
		for (Pair<String, String> intermediateClassPair : intermediateClasses) {
			entityPool.renameClass(intermediateClassPair.getSecond(), intermediateClassPair.getFirst());
		}
		for (Pair<String, String> migratedClassPair : migratedClasses) {
			entityPool.renameClass(migratedClassPair.getSecond(), migratedClassPair.getFirst());
		}
	}

	/**
	 * Deserialize the given serialized representation of an object graph of type T, migrating the data as
	 * necessary.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T deserialize(byte[] value) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			renameToIntermediateNames(entityPool);
			// Every project class left after the rename must be a migration class, so stored data
			// with an unregistered old name fails here rather than loading the wrong class.
			entityPool.assertAllPlainClassNamesMatch(
					className -> isJavaType(className) || className.startsWith(MELNEVO_MIGRATION_PACKAGE_PREFIX),
					"Class name not allowed during deserialization after rename");

			// Rebuilds the objects from the renamed pool; the cast is unchecked, so a wrong T
			// surfaces only at the caller.
			return (T) SerializationMigrationUtils.serializeRootEntities(entityPool);
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns the serialized class name for the given class. Depending on how the class has been migrated, this can be
	 * different from the class's name.
	 */
	public String getSerializedClassName(Class<?> clazz) {
		String className = clazz.getName();
		// Intermediate mappings are checked before migrated mappings, so a class registered in
		// both reports its intermediate original name.
		for (Pair<String, String> intermediateClassPair : intermediateClasses) {
			if (intermediateClassPair.getSecond().equals(className)) {
				return intermediateClassPair.getFirst();
			}
		}
		for (Pair<String, String> migratedClassPair : migratedClasses) {
			if (migratedClassPair.getSecond().equals(className)) {
				return migratedClassPair.getFirst();
			}
		}

		// Unregistered classes are serialized under their own name.
		return className;
	}

}
