package org.solmerio.lib.commons.serialization;

import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;

/**
 * The entities of a Java serialization stream in a form that can be changed (e.g. classes renamed, fields added) and
 * written again with {@link SerializedEntitySerializer}. Entities refer to each other by handles; the handles of
 * parsed entities are their wire handles, new entities get the next free handle. Handle 0 stands for null.
 */
public class SerializedEntityPool {

	/** All entities by handle. */
	private final Map<Integer, SerializedEntityBase> entities = new LinkedHashMap<>();

	/** The handles of the top-level entities of the stream, in stream order. */
	private final List<Integer> rootHandles = new ArrayList<>();

	/** The handle the next entity gets. */
	private int nextHandle = ObjectStreamConstants.baseWireHandle;

	/** Registers the entity and returns its handle. */
	/* package */ int register(SerializedEntityBase entity) {
		int handle = nextHandle++;
		entities.put(handle, entity);
		return handle;
	}

	/** Adds the entity with the handle as top-level entity (0 for a top-level null). */
	public void addRootEntity(int handle) {
		rootHandles.add(handle);
	}

	/** Returns all entities of the pool. */
	public Collection<SerializedEntityBase> getEntities() {
		return Collections.unmodifiableCollection(entities.values());
	}

	/**
	 * Returns the entity with the handle, or null for handle 0.
	 *
	 * @throws IOException
	 *             if there is no such entity or it is not of the expected type.
	 */
	public <T extends SerializedEntityBase> T getEntity(int handle, Class<T> expectedType) throws IOException {
		if (handle == 0) {
			return null;
		}
		SerializedEntityBase entity = entities.get(handle);
		if (entity == null) {
			throw new IOException("No entity with handle " + Integer.toHexString(handle));
		}
		if (!expectedType.isInstance(entity)) {
			throw new IOException("Entity with handle " + Integer.toHexString(handle) + " is a "
					+ entity.getClass().getSimpleName() + ", not a " + expectedType.getSimpleName());
		}
		return expectedType.cast(entity);
	}

	/** Returns the top-level entities in stream order (null for a top-level null). */
	public List<SerializedEntityBase> getRootEntities() {
		List<SerializedEntityBase> result = new ArrayList<>();
		for (int handle : rootHandles) {
			result.add(entities.get(handle));
		}
		return result;
	}

	/** Returns the top-level entities of the given type in stream order. */
	public <T extends SerializedEntityBase> List<T> getRootEntities(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (SerializedEntityBase entity : getRootEntities()) {
			if (type.isInstance(entity)) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	/** Returns the class descriptor with the (fully qualified) name or null. */
	public SerializedClass findClass(String className) {
		for (SerializedEntityBase entity : entities.values()) {
			if (entity instanceof SerializedClass serializedClass && serializedClass.getName().equals(className)) {
				return serializedClass;
			}
		}
		return null;
	}

	/**
	 * Asserts that the plain class name of every class descriptor in the pool matches the predicate. The plain class
	 * name of an array of objects is the name of its element class, all other names are taken as they are.
	 */
	public void assertAllPlainClassNamesMatch(Predicate<String> predicate, String message) {
		for (SerializedEntityBase entity : entities.values()) {
			if (entity instanceof SerializedClass serializedClass) {
				String plainName = serializedClass.getName().replaceFirst("^\\[+L(.*);$", "$1");
				CCSMAssert.isTrue(predicate.test(plainName), message + ": " + plainName);
			}
		}
	}

	/**
	 * Renames the class: its descriptor, the descriptors of arrays of it and the types of fields declared with it.
	 * Nothing happens if the pool does not use the class.
	 */
	public void renameClass(String oldName, String newName) {
		Pattern arrayName = Pattern.compile("^(\\[+)L" + Pattern.quote(oldName) + ";$");
		Pattern fieldType = Pattern.compile("^(\\[*)L" + Pattern.quote(oldName.replace('.', '/')) + ";$");
		String newFieldTypeName = Matcher.quoteReplacement(newName.replace('.', '/'));
		for (SerializedEntityBase entity : entities.values()) {
			if (!(entity instanceof SerializedClass serializedClass)) {
				continue;
			}
			if (serializedClass.getName().equals(oldName)) {
				serializedClass.setName(newName);
			} else {
				Matcher matcher = arrayName.matcher(serializedClass.getName());
				if (matcher.matches()) {
					serializedClass.setName(matcher.group(1) + "L" + newName + ";");
				}
			}
			for (SerializedFieldBase field : serializedClass.getFields()) {
				if (field instanceof SerializedObjectField objectField) {
					objectField.setJvmType(
							fieldType.matcher(objectField.getJvmType()).replaceFirst("$1L" + newFieldTypeName + ";"));
				}
			}
		}
	}
}
