package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Configuration option behavior for reading and writing to/from a field.
 */
public class WriteToFieldDescriptorBehaviour implements IConfigOptionDescriptorBehaviour {

	/** Retrieves the object containing the field. */
	public interface IObjectInstanceRetriever {
		/** Retrieves the object containing the field. */
		Object getObjectInstance();
	}

	/** The underlying field. */
	private final Field field;

	/** Retrieves the object containing the field. */
	private final IObjectInstanceRetriever instanceRetriever;

	/** Constructor. */
	public WriteToFieldDescriptorBehaviour(Field field, IObjectInstanceRetriever instanceRetriever) {
		CCSMAssert.isNotNull(field);
		CCSMAssert.isNotNull(instanceRetriever);

		// Only String and primitive fields are checked because a final field of these types set to
		// a compile-time constant is inlined into the code that reads it. A value written by
		// reflection would then never be seen there.
		if ((field.getType() == String.class) || (field.getType().isPrimitive())) {
			CCSMAssert.isFalse(Modifier.isFinal(field.getModifiers()), "The auto-exposed field '" + field.getName()
					+ "' of class " + field.getDeclaringClass().getName()
					+ " is final and has a primitive type or type String. Setting a value in the UI will probably have no effect since its default value has been inlined by the compiler. Please remove the final qualifier and set the field to public.");
		}

		this.field = field;
		this.instanceRetriever = instanceRetriever;
	}

	/** {@inheritDoc} */
	@Override
	public Object retrieveValue() {
		try {
			// The target object is fetched on every access instead of being cached, so the
			// retriever decides which instance is read or written each time.
			return field.get(instanceRetriever.getObjectInstance());
		} catch (IllegalArgumentException | IllegalAccessException e) {
			CCSMAssert.fail("Could not retrieve value: " + e.getMessage());
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void storeValue(Object value) {
		try {
			field.set(instanceRetriever.getObjectInstance(), value);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			CCSMAssert.fail("Could not set value: " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getTypeName() {
		Class<?> type = field.getType();

		// we abstract away from the actual enum class since the UI only needs to
		// know that it is an enum
		if (Enum.class.isAssignableFrom(type)) {
			return Enum.class.getSimpleName();
		}

		return type.getSimpleName();
	}

}
