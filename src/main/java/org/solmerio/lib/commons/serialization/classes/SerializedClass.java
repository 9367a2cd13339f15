package org.solmerio.lib.commons.serialization.classes;

import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/**
 * A class descriptor: name, serialVersionUID, flags ({@link ObjectStreamConstants}'s SC_* bits), fields, annotation
 * and the descriptor of the nearest serializable superclass. Fields of primitive types precede all object fields (as
 * Java's deserialization requires). Adding or removing a field adjusts the values of all objects of the class in the
 * pool.
 */
public class SerializedClass extends SerializedEntityBase {

	/** The fully qualified name ("[I" style for arrays). */
	private String name;

	/** The serialVersionUID. */
	private long serialVersionUid;

	/** The SC_* flags. */
	private final byte flags;

	/** The fields, primitive ones first. */
	private final List<SerializedFieldBase> fields = new ArrayList<>();

	/** The class annotation: block data (byte[]) and entity handles (Integer), as written by the stream writer. */
	private final List<Object> annotations = new ArrayList<>();

	/** Handle of the superclass descriptor, 0 if there is none. */
	private int superClassHandle = 0;

	/** Creates a descriptor without fields and superclass in the pool. */
	public SerializedClass(String name, long serialVersionUid, byte flags, SerializedEntityPool pool) {
		super(pool);
		this.name = name;
		this.serialVersionUid = serialVersionUid;
		this.flags = flags;
	}

	/**
	 * Returns the descriptor of the enum class with the given name, creating it (without constants and with the
	 * descriptor of java.lang.Enum as superclass) if the pool has none.
	 */
	public static SerializedClass createSimpleEnum(SerializedEntityPool pool, String name) {
		SerializedClass existing = pool.findClass(name);
		if (existing != null) {
			return existing;
		}
		byte enumFlags = ObjectStreamConstants.SC_SERIALIZABLE | ObjectStreamConstants.SC_ENUM;
		SerializedClass enumBase = pool.findClass(Enum.class.getName());
		if (enumBase == null) {
			enumBase = new SerializedClass(Enum.class.getName(), 0, enumFlags, pool);
		}
		SerializedClass enumClass = new SerializedClass(name, 0, enumFlags, pool);
		enumClass.setSuperClassHandle(enumBase.getHandle());
		return enumClass;
	}

	/** Returns the fully qualified name. */
	public String getName() {
		return name;
	}

	/** Renames the class. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the serialVersionUID. */
	public long getSerialVersionUid() {
		return serialVersionUid;
	}

	/** Sets the serialVersionUID. */
	public void setSerialVersionUid(long serialVersionUid) {
		this.serialVersionUid = serialVersionUid;
	}

	/** Returns the SC_* flags. */
	public byte getFlags() {
		return flags;
	}

	/** Returns whether all flags of the mask are set. */
	public boolean hasFlags(int mask) {
		return (flags & mask) == mask;
	}

	/** Returns the handle of the superclass descriptor, 0 if there is none. */
	public int getSuperClassHandle() {
		return superClassHandle;
	}

	/** Sets the handle of the superclass descriptor (0 for none). */
	public void setSuperClassHandle(int superClassHandle) {
		this.superClassHandle = superClassHandle;
	}

	/** Returns the class annotation (mutable): block data (byte[]) and entity handles (Integer). */
	public List<Object> getAnnotations() {
		return annotations;
	}

	/** Returns the fields in stream order. */
	public List<SerializedFieldBase> getFields() {
		return Collections.unmodifiableList(fields);
	}

	/** Returns the index of the field with the name, or -1. */
	public int getFieldIndex(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the field with the name or null. */
	public SerializedFieldBase getField(String fieldName) {
		int index = getFieldIndex(fieldName);
		if (index < 0) {
			return null;
		}
		return fields.get(index);
	}

	/** Returns whether the class has a field with the name. */
	public boolean containsField(String fieldName) {
		return getFieldIndex(fieldName) >= 0;
	}

	/**
	 * Adds the field, a primitive one after the other primitive fields, an object field at the end. Objects of the
	 * class get its default value.
	 */
	public void addField(SerializedFieldBase field) {
		if (containsField(field.getName())) {
			throw new IllegalArgumentException("Class " + name + " already has a field " + field.getName());
		}
		int index = fields.size();
		if (field.isPrimitive()) {
			index = (int) fields.stream().filter(SerializedFieldBase::isPrimitive).count();
		}
		fields.add(index, field);
		for (SerializedClassValues values : getValuesOfInstances()) {
			values.insertValue(index, field.getDefaultValue());
		}
	}

	/** Appends a field read from a stream, while the pool holds no objects of the class yet. */
	public void appendParsedField(SerializedFieldBase field) {
		fields.add(field);
	}

	/** Removes the field with the name (if there is one) and its values in the objects of the class. */
	public void removeField(String fieldName) {
		int index = getFieldIndex(fieldName);
		if (index < 0) {
			return;
		}
		fields.remove(index);
		for (SerializedClassValues values : getValuesOfInstances()) {
			values.removeValue(index);
		}
	}

	/** Returns the values of this class's fields in all objects of the pool that have this class in their hierarchy. */
	private List<SerializedClassValues> getValuesOfInstances() {
		List<SerializedClassValues> result = new ArrayList<>();
		for (SerializedEntityBase entity : getPool().getEntities()) {
			if (entity instanceof SerializedObject object) {
				int index = object.getPlainClassHierarchy().indexOf(this);
				if (index >= 0 && index < object.getFieldSets().size()) {
					result.add(object.getFieldSet(index));
				}
			}
		}
		return result;
	}
}
