package org.solmerio.lib.commons.serialization.utils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/** Utility methods for the entities of a {@link SerializedEntityPool}. */
public final class SerializedEntityUtils {

	/** Utility class. */
	private SerializedEntityUtils() {
	}

	/**
	 * Returns the objects of the pool that are instances of the class (including instances of subclasses); an empty
	 * list for a null class.
	 */
	public static List<SerializedObject> findInstancesOf(SerializedClass serializedClass, SerializedEntityPool pool) {
		List<SerializedObject> result = new ArrayList<>();
		if (serializedClass == null) {
			return result;
		}
		for (SerializedEntityBase entity : pool.getEntities()) {
			if (entity instanceof SerializedObject object && object.getPlainClassHierarchy().contains(serializedClass)) {
				result.add(object);
			}
		}
		return result;
	}
}
