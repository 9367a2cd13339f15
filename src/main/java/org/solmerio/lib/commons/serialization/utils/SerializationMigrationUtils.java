package org.solmerio.lib.commons.serialization.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Helpers for migrating serialized collections. Collections like {@link java.util.ArrayList} and
 * {@link java.util.HashSet} write their elements after their fields (as post-field data of their class), preceded by
 * block data such as the size.
 */
public final class SerializationMigrationUtils {

	/** Utility class. */
	private SerializationMigrationUtils() {
	}

	/** A transformation of strings. */
	@FunctionalInterface
	public interface IStringTransformation {

		/** Returns the transformed string. */
		String transform(String input);
	}

	/**
	 * Writes the top-level entities of the pool as a Java serialization stream and reads the first object back from
	 * it, i.e. rebuilds the object graph under the (possibly renamed) class names of the pool.
	 */
	public static Object serializeRootEntities(SerializedEntityPool pool) throws IOException, ClassNotFoundException {
		return SerializationUtils
				.deserializeFromByteArray(SerializedEntitySerializer.serializeToBytes(pool.getRootEntities()));
	}

	/** Returns the descriptor of the class in the object's hierarchy, or null if the object is no instance of it. */
	public static SerializedClass findClassInHierarchy(SerializedObject object, Class<?> clazz) {
		for (SerializedClass serializedClass : object.getPlainClassHierarchy()) {
			if (serializedClass.getName().equals(clazz.getName())) {
				return serializedClass;
			}
		}
		return null;
	}

	/** Returns the non-null elements of the serialized {@link java.util.ArrayList}, which must all be objects. */
	public static List<SerializedObject> getObjectsFromArrayList(SerializedObject list, SerializedEntityPool pool)
			throws IOException {
		List<SerializedObject> result = new ArrayList<>();
		for (int handle : getElementHandles(list, ArrayList.class)) {
			result.add(pool.getEntity(handle, SerializedObject.class));
		}
		return result;
	}

	/** Applies the transformation to the elements of the serialized {@link java.util.HashSet}, which must be strings. */
	public static void transformStringsInHashSet(SerializedObject set, IStringTransformation transformation,
			SerializedEntityPool pool) throws IOException {
		for (int handle : getElementHandles(set, java.util.HashSet.class)) {
			SerializedStringObject string = pool.getEntity(handle, SerializedStringObject.class);
			string.setValue(transformation.transform(string.getValue()));
		}
	}

	/** Returns the handles of the non-null elements the collection class wrote after its fields. */
	private static List<Integer> getElementHandles(SerializedObject collection, Class<?> collectionClass)
			throws IOException {
		SerializedClass serializedClass = findClassInHierarchy(collection, collectionClass);
		if (serializedClass == null) {
			throw new IOException("Serialized object is no " + collectionClass.getName());
		}
		SerializedClassValues values = collection
				.getFieldSet(collection.getPlainClassHierarchy().indexOf(serializedClass));
		List<Integer> handles = new ArrayList<>();
		for (Object data : values.getPostFieldData()) {
			if (data instanceof Integer handle && handle != 0) {
				handles.add(handle);
			}
		}
		return handles;
	}
}
