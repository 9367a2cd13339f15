/*
 * Jackson module that makes deserialization treat a property as required unless its type use
 * carries the Checker Framework @Nullable annotation. setupModule inserts one introspector, which
 * asks getAnnotatedTypeForMember for the member's reflective AnnotatedType and checks only that
 * for the annotation. A field, getter return or creator parameter is therefore required by
 * default, and @Nullable placed on the type opts it out.
 */
package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.AnnotatedParameter;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@link Module} which installs the {@link NullableAnnotationIntrospector} into
 * the JSON deserializer.
 */
public class NullableAnnotationIntrospectorModule extends SimpleModule {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	@Override
	public void setupModule(SetupContext context) {
		// Inserting, rather than appending, puts this introspector ahead of the ones already
		// registered.
		context.insertAnnotationIntrospector(new NullableAnnotationIntrospector());
	}

	/** Marks every member whose type is not annotated with {@link Nullable} as required. */
	private static class NullableAnnotationIntrospector extends NopAnnotationIntrospector {

		/** Serial Version UID. */
		private static final long serialVersionUID = 1;

		@Override
		public Boolean hasRequiredMarker(AnnotatedMember member) {
			// Never returns null, so every member gets an explicit required or not-required
			// answer.
			return !getAnnotatedTypeForMember(member).isAnnotationPresent(Nullable.class);
		}

	}

	/** Returns the {@link AnnotatedType} for the given member. */
	public static AnnotatedType getAnnotatedTypeForMember(AnnotatedMember member) {
		if (member instanceof AnnotatedField) {
			return ((AnnotatedField) member).getAnnotated().getAnnotatedType();
		} else if (member instanceof AnnotatedMethod) {
			return ((AnnotatedMethod) member).getAnnotated().getAnnotatedReturnType();
		} else if (member instanceof AnnotatedParameter) {
			AnnotatedParameter parameter = (AnnotatedParameter) member;
			int index = parameter.getIndex();
			// The owner of a parameter is a constructor or method, both of which are Executable.
			// The Jackson parameter index selects its entry among the reflective annotated
			// parameter types.
			return ((Executable) parameter.getOwner().getAnnotated()).getAnnotatedParameterTypes()[index];
		} else {
			// Only fields, methods and parameters are handled, so any other member kind fails with
			// this message.
			throw new IllegalArgumentException(
					"Unexpected member type " + member.getClass() + " for " + member.getName() + "!");
		}
	}
}
