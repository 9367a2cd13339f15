package org.solmerio.lib.commons.serialization;

import static java.io.ObjectStreamConstants.SC_EXTERNALIZABLE;
import static java.io.ObjectStreamConstants.SC_SERIALIZABLE;
import static java.io.ObjectStreamConstants.SC_WRITE_METHOD;
import static java.io.ObjectStreamConstants.STREAM_MAGIC;
import static java.io.ObjectStreamConstants.STREAM_VERSION;
import static java.io.ObjectStreamConstants.TC_ARRAY;
import static java.io.ObjectStreamConstants.TC_BLOCKDATA;
import static java.io.ObjectStreamConstants.TC_BLOCKDATALONG;
import static java.io.ObjectStreamConstants.TC_CLASS;
import static java.io.ObjectStreamConstants.TC_CLASSDESC;
import static java.io.ObjectStreamConstants.TC_ENDBLOCKDATA;
import static java.io.ObjectStreamConstants.TC_ENUM;
import static java.io.ObjectStreamConstants.TC_LONGSTRING;
import static java.io.ObjectStreamConstants.TC_NULL;
import static java.io.ObjectStreamConstants.TC_OBJECT;
import static java.io.ObjectStreamConstants.TC_REFERENCE;
import static java.io.ObjectStreamConstants.TC_STRING;
import static java.io.ObjectStreamConstants.baseWireHandle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Writes entities of a {@link SerializedEntityPool} as a Java serialization stream that {@link java.io.ObjectInputStream}
 * can read. Each entity is written once; later occurrences become references.
 */
public final class SerializedEntitySerializer {

	/** The output. */
	private final DataOutputStream out;

	/** The wire handles of the entities written so far. */
	private final Map<SerializedEntityBase, Integer> wireHandles = new IdentityHashMap<>();

	/** The wire handles of the field type strings written so far. */
	private final Map<String, Integer> typeStringHandles = new HashMap<>();

	/** The next wire handle. */
	private int nextWireHandle = baseWireHandle;

	/** Constructor. */
	private SerializedEntitySerializer(DataOutputStream out) {
		this.out = out;
	}

	/** Returns the serialization stream of the entities (null entries are written as null). */
	public static byte[] serializeToBytes(List<? extends SerializedEntityBase> rootEntities) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeShort(STREAM_MAGIC);
			out.writeShort(STREAM_VERSION);
			SerializedEntitySerializer serializer = new SerializedEntitySerializer(out);
			for (SerializedEntityBase entity : rootEntities) {
				serializer.writeEntity(entity);
			}
		}
		return bytes.toByteArray();
	}

	/** Writes the entity (or null, or a reference if it was written before). */
	private void writeEntity(SerializedEntityBase entity) throws IOException {
		if (entity == null) {
			out.writeByte(TC_NULL);
			return;
		}
		Integer wireHandle = wireHandles.get(entity);
		if (wireHandle != null) {
			out.writeByte(TC_REFERENCE);
			out.writeInt(wireHandle);
			return;
		}
		if (entity instanceof SerializedClass serializedClass) {
			writeClassDescriptor(serializedClass);
		} else if (entity instanceof SerializedStringObject string) {
			assignWireHandle(entity);
			writeString(string.getValue());
		} else if (entity instanceof SerializedObject object) {
			writeObject(object);
		} else if (entity instanceof SerializedArrayObject array) {
			writeArray(array);
		} else if (entity instanceof SerializedEnumLiteral literal) {
			out.writeByte(TC_ENUM);
			writeEntity(resolve(literal, literal.getClassHandle()));
			assignWireHandle(literal);
			// the constant name is a string of its own with the next handle
			nextWireHandle++;
			writeString(literal.getName());
		} else if (entity instanceof SerializedClassObject classObject) {
			out.writeByte(TC_CLASS);
			writeEntity(resolve(classObject, classObject.getClassHandle()));
			assignWireHandle(classObject);
		} else {
			throw new IOException("Cannot write entity of type " + entity.getClass().getName());
		}
	}

	/** Returns the entity with the handle in the pool of the context entity (null for 0). */
	private SerializedEntityBase resolve(SerializedEntityBase context, int handle) throws IOException {
		return context.getPool().getEntity(handle, SerializedEntityBase.class);
	}

	/** Gives the entity the next wire handle. */
	private void assignWireHandle(SerializedEntityBase entity) {
		wireHandles.put(entity, nextWireHandle++);
	}

	/** Writes a string with its type code (the caller assigns the wire handle). */
	private void writeString(String value) throws IOException {
		byte[] bytes = ModifiedUtf8.encode(value);
		if (bytes.length <= 0xFFFF) {
			out.writeByte(TC_STRING);
			out.writeShort(bytes.length);
		} else {
			out.writeByte(TC_LONGSTRING);
			out.writeLong(bytes.length);
		}
		out.write(bytes);
	}

	/** Writes a class descriptor, its annotation and superclass. */
	private void writeClassDescriptor(SerializedClass serializedClass) throws IOException {
		out.writeByte(TC_CLASSDESC);
		out.writeUTF(serializedClass.getName());
		out.writeLong(serializedClass.getSerialVersionUid());
		assignWireHandle(serializedClass);
		out.writeByte(serializedClass.getFlags());
		List<SerializedFieldBase> fields = serializedClass.getFields();
		out.writeShort(fields.size());
		for (SerializedFieldBase field : fields) {
			out.writeByte(field.getTypeCode());
			out.writeUTF(field.getName());
			if (field instanceof SerializedObjectField objectField) {
				writeTypeString(objectField.getJvmType());
			}
		}
		writeContentsWithEndOfBlock(serializedClass, serializedClass.getAnnotations());
		writeEntity(resolve(serializedClass, serializedClass.getSuperClassHandle()));
	}

	/** Writes the type of an object field, as reference if the same type was written before. */
	private void writeTypeString(String type) throws IOException {
		Integer handle = typeStringHandles.get(type);
		if (handle != null) {
			out.writeByte(TC_REFERENCE);
			out.writeInt(handle);
			return;
		}
		typeStringHandles.put(type, nextWireHandle++);
		writeString(type);
	}

	/** Writes an object with the data of all classes of its hierarchy. */
	private void writeObject(SerializedObject object) throws IOException {
		out.writeByte(TC_OBJECT);
		writeEntity(resolve(object, object.getClassHandle()));
		assignWireHandle(object);
		List<SerializedClass> hierarchy = object.getPlainClassHierarchy();
		for (int i = 0; i < hierarchy.size(); i++) {
			SerializedClass serializedClass = hierarchy.get(i);
			SerializedClassValues values = object.getFieldSet(i);
			if (serializedClass.hasFlags(SC_EXTERNALIZABLE)) {
				writeContentsWithEndOfBlock(object, values.getPostFieldData());
			} else if (serializedClass.hasFlags(SC_SERIALIZABLE)) {
				List<SerializedFieldBase> fields = serializedClass.getFields();
				for (int j = 0; j < fields.size(); j++) {
					writeValue(object, fields.get(j).getTypeCode(), values.getValue(j));
				}
				if (serializedClass.hasFlags(SC_WRITE_METHOD)) {
					writeContentsWithEndOfBlock(object, values.getPostFieldData());
				}
			}
		}
	}

	/** Writes an array with its elements. */
	private void writeArray(SerializedArrayObject array) throws IOException {
		out.writeByte(TC_ARRAY);
		SerializedClass arrayClass = array.getPool().getEntity(array.getClassHandle(), SerializedClass.class);
		writeEntity(arrayClass);
		assignWireHandle(array);
		out.writeInt(array.getElements().size());
		char elementType = arrayClass.getName().charAt(1);
		for (Object element : array.getElements()) {
			writeValue(array, elementType, element);
		}
	}

	/** Writes a value of the type: a boxed primitive or an entity handle (null or 0 for null). */
	private void writeValue(SerializedEntityBase context, char typeCode, Object value) throws IOException {
		switch (typeCode) {
		case 'B' -> out.writeByte((Byte) value);
		case 'C' -> out.writeChar((Character) value);
		case 'D' -> out.writeDouble((Double) value);
		case 'F' -> out.writeFloat((Float) value);
		case 'I' -> out.writeInt((Integer) value);
		case 'J' -> out.writeLong((Long) value);
		case 'S' -> out.writeShort((Short) value);
		case 'Z' -> out.writeBoolean((Boolean) value);
		case 'L', '[' -> writeEntity(resolve(context, value == null ? 0 : (Integer) value));
		default -> throw new IOException("Unknown field type code " + typeCode);
		}
	}

	/** Writes block data (byte[]) and entities (Integer handles), followed by the end-of-block marker. */
	private void writeContentsWithEndOfBlock(SerializedEntityBase context, List<Object> contents) throws IOException {
		for (Object content : contents) {
			if (content instanceof byte[] data) {
				if (data.length <= 0xFF) {
					out.writeByte(TC_BLOCKDATA);
					out.writeByte(data.length);
				} else {
					out.writeByte(TC_BLOCKDATALONG);
					out.writeInt(data.length);
				}
				out.write(data);
			} else {
				writeEntity(resolve(context, (Integer) content));
			}
		}
		out.writeByte(TC_ENDBLOCKDATA);
	}
}
