package org.solmerio.lib.commons.serialization;

import static java.io.ObjectStreamConstants.SC_BLOCK_DATA;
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

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.classes.SerializedPrimitiveField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Reads a Java serialization stream (as written by {@link java.io.ObjectOutputStream}) into a
 * {@link SerializedEntityPool} without loading any of its classes. Proxy classes, exceptions written into the stream,
 * stream resets, block data at top level and externalizable objects of the old protocol 1 are not supported.
 */
public final class SerializedEntityParser {

	/** The input. */
	private final DataInputStream in;

	/** The pool being filled. */
	private final SerializedEntityPool pool = new SerializedEntityPool();

	/** Constructor. */
	private SerializedEntityParser(byte[] bytes) {
		in = new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/** Returns whether the bytes start like a Java serialization stream. */
	public static boolean isSerializedObjectStream(byte[] bytes) {
		return bytes != null && bytes.length >= 4 && ((bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF)) == (STREAM_MAGIC
				& 0xFFFF) && ((bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF)) == STREAM_VERSION;
	}

	/** Parses the serialization stream. */
	public static SerializedEntityPool parse(byte[] bytes) throws IOException {
		if (!isSerializedObjectStream(bytes)) {
			throw new IOException("Not a Java serialization stream");
		}
		SerializedEntityParser parser = new SerializedEntityParser(bytes);
		parser.in.skipBytes(4);
		while (parser.in.available() > 0) {
			parser.pool.addRootEntity(parser.readContent(parser.in.readByte()));
		}
		return parser.pool;
	}

	/** Reads the content starting with the type code and returns its handle (0 for null). */
	private int readContent(byte typeCode) throws IOException {
		switch (typeCode) {
		case TC_NULL:
			return 0;
		case TC_REFERENCE:
			return in.readInt();
		case TC_STRING:
			return new SerializedStringObject(in.readUTF(), pool).getHandle();
		case TC_LONGSTRING:
			return new SerializedStringObject(readLongUtf(), pool).getHandle();
		case TC_CLASSDESC:
			return readClassDescriptor();
		case TC_CLASS:
			return new SerializedClassObject(readClassDescriptorReference(), pool).getHandle();
		case TC_ENUM:
			return readEnum();
		case TC_ARRAY:
			return readArray();
		case TC_OBJECT:
			return readObject();
		default:
			throw new IOException("Unsupported element in serialization stream: type code 0x"
					+ Integer.toHexString(typeCode & 0xFF));
		}
	}

	/** Reads a string of more than 65535 bytes. */
	private String readLongUtf() throws IOException {
		long length = in.readLong();
		if (length > Integer.MAX_VALUE) {
			throw new IOException("String too long: " + length);
		}
		byte[] bytes = new byte[(int) length];
		in.readFully(bytes);
		return ModifiedUtf8.decode(bytes);
	}

	/** Reads a class descriptor, a reference to one or null, and returns its handle. */
	private int readClassDescriptorReference() throws IOException {
		byte typeCode = in.readByte();
		if (typeCode != TC_CLASSDESC && typeCode != TC_REFERENCE && typeCode != TC_NULL) {
			throw new IOException("Expected a class descriptor but got type code 0x" + Integer.toHexString(typeCode));
		}
		return readContent(typeCode);
	}

	/** Reads a new class descriptor (after its type code) and returns its handle. */
	private int readClassDescriptor() throws IOException {
		String name = in.readUTF();
		long serialVersionUid = in.readLong();
		byte flags = in.readByte();
		SerializedClass serializedClass = new SerializedClass(name, serialVersionUid, flags, pool);
		int fieldCount = in.readShort();
		for (int i = 0; i < fieldCount; i++) {
			char typeCode = (char) in.readByte();
			String fieldName = in.readUTF();
			SerializedFieldBase field;
			if (typeCode == 'L' || typeCode == '[') {
				field = new SerializedObjectField(fieldName, readTypeString());
			} else {
				field = new SerializedPrimitiveField(fieldName, typeCode);
			}
			serializedClass.appendParsedField(field);
		}
		serializedClass.getAnnotations().addAll(readContentsUntilEndOfBlock());
		serializedClass.setSuperClassHandle(readClassDescriptorReference());
		return serializedClass.getHandle();
	}

	/** Reads the type of an object field (a string or a reference to one). */
	private String readTypeString() throws IOException {
		byte typeCode = in.readByte();
		if (typeCode != TC_STRING && typeCode != TC_LONGSTRING && typeCode != TC_REFERENCE) {
			throw new IOException("Expected a field type but got type code 0x" + Integer.toHexString(typeCode));
		}
		return pool.getEntity(readContent(typeCode), SerializedStringObject.class).getValue();
	}

	/** Reads an enum constant (after its type code) and returns its handle. */
	private int readEnum() throws IOException {
		int classHandle = readClassDescriptorReference();
		SerializedEnumLiteral literal = new SerializedEnumLiteral(pool, classHandle, null);
		byte typeCode = in.readByte();
		literal.setName(pool.getEntity(readContent(typeCode), SerializedStringObject.class).getValue());
		return literal.getHandle();
	}

	/** Reads an array (after its type code) and returns its handle. */
	private int readArray() throws IOException {
		int classHandle = readClassDescriptorReference();
		String arrayClassName = pool.getEntity(classHandle, SerializedClass.class).getName();
		List<Object> elements = new ArrayList<>();
		SerializedArrayObject array = new SerializedArrayObject(classHandle, elements, pool);
		int size = in.readInt();
		char elementType = arrayClassName.charAt(1);
		for (int i = 0; i < size; i++) {
			elements.add(readValue(elementType));
		}
		return array.getHandle();
	}

	/** Reads a new object (after its type code) and returns its handle. */
	private int readObject() throws IOException {
		int classHandle = readClassDescriptorReference();
		List<SerializedClassValues> fieldSets = new ArrayList<>();
		SerializedObject object = new SerializedObject(classHandle, fieldSets, pool);
		for (SerializedClass serializedClass : object.getPlainClassHierarchy()) {
			List<SerializedFieldBase> fields = serializedClass.getFields();
			SerializedClassValues values = new SerializedClassValues(fields.size());
			fieldSets.add(values);
			if (serializedClass.hasFlags(SC_EXTERNALIZABLE)) {
				if (!serializedClass.hasFlags(SC_BLOCK_DATA)) {
					throw new IOException("Externalizable class " + serializedClass.getName()
							+ " written with stream protocol 1 is not supported");
				}
				values.getPostFieldData().addAll(readContentsUntilEndOfBlock());
			} else if (serializedClass.hasFlags(SC_SERIALIZABLE)) {
				for (int i = 0; i < fields.size(); i++) {
					values.setValue(i, readValue(fields.get(i).getTypeCode()));
				}
				if (serializedClass.hasFlags(SC_WRITE_METHOD)) {
					values.getPostFieldData().addAll(readContentsUntilEndOfBlock());
				}
			}
		}
		return object.getHandle();
	}

	/** Reads a value of the type: a boxed primitive or the handle of an entity (0 for null). */
	private Object readValue(char typeCode) throws IOException {
		return switch (typeCode) {
		case 'B' -> in.readByte();
		case 'C' -> in.readChar();
		case 'D' -> in.readDouble();
		case 'F' -> in.readFloat();
		case 'I' -> in.readInt();
		case 'J' -> in.readLong();
		case 'S' -> in.readShort();
		case 'Z' -> in.readBoolean();
		case 'L', '[' -> readContent(in.readByte());
		default -> throw new IOException("Unknown field type code " + typeCode);
		};
	}

	/** Reads block data (as byte[]) and contents (as Integer handles) up to the end-of-block marker. */
	private List<Object> readContentsUntilEndOfBlock() throws IOException {
		List<Object> contents = new ArrayList<>();
		while (true) {
			byte typeCode = in.readByte();
			if (typeCode == TC_ENDBLOCKDATA) {
				return contents;
			}
			if (typeCode == TC_BLOCKDATA || typeCode == TC_BLOCKDATALONG) {
				int length;
				if (typeCode == TC_BLOCKDATA) {
					length = in.readUnsignedByte();
				} else {
					length = in.readInt();
				}
				byte[] data = new byte[length];
				in.readFully(data);
				contents.add(data);
			} else {
				contents.add(readContent(typeCode));
			}
		}
	}
}
