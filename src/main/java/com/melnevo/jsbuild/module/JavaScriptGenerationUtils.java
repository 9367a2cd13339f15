package com.melnevo.jsbuild.module;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/** Utility methods for generating JavaScript code from Java classes. */
public final class JavaScriptGenerationUtils {

	/** The Java package whose sub-packages map to the Closure namespace {@link #UI_NAMESPACE}. */
	private static final String UI_PACKAGE = "com.melnevo.ui";

	/** The Closure namespace of the UI code. */
	private static final String UI_NAMESPACE = "ts";

	private JavaScriptGenerationUtils() {
		// utility class
	}

	/**
	 * Generates a Closure enum with one literal per instance. The literal name is given by the
	 * literal function, the value is an object literal with the fields of the given type that are
	 * strings, numbers, booleans or enums (other fields, e.g. classes or callbacks, have no
	 * JavaScript counterpart and are left out). The enum is provided in the namespace of the
	 * type's package: the UI package "com.melnevo.ui" maps to "ts", so for a type in
	 * "com.melnevo.ui.base" and the enum name "EPerspective" the enum is
	 * "ts.base.EPerspective"; other packages keep their name.
	 */
	public static <T> String generateEnumFromInstances(Class<T> type, List<T> instances, String enumName,
			Function<T, String> literalFunction) throws SolmeRioException {
		List<Field> fields = getExportableFields(type);
		String qualifiedEnumName = toClosureNamespace(type.getPackageName()) + "." + enumName;

		StringBuilder code = new StringBuilder();
		code.append("goog.provide('").append(qualifiedEnumName).append("');\n\n");
		code.append("/** @enum {").append(createRecordType(fields)).append("} */\n");
		code.append(qualifiedEnumName).append(" = {\n");
		List<String> literals = new ArrayList<>();
		for (T instance : instances) {
			literals.add("\t" + literalFunction.apply(instance) + ": " + createObjectLiteral(fields, instance));
		}
		code.append(String.join(",\n", literals));
		code.append("\n};\n");
		return code.toString();
	}

	/** Returns the Closure namespace for the given Java package. */
	private static String toClosureNamespace(String packageName) {
		if (packageName.equals(UI_PACKAGE) || packageName.startsWith(UI_PACKAGE + ".")) {
			return UI_NAMESPACE + packageName.substring(UI_PACKAGE.length());
		}
		return packageName;
	}

	/** Returns the non-static fields of the given type that have a JavaScript counterpart. */
	private static List<Field> getExportableFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
					&& getClosureType(field.getType()) != null) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	/** Returns the Closure type for the given Java type or {@code null} if it has none. */
	private static String getClosureType(Class<?> javaType) {
		if (javaType == String.class || javaType.isEnum()) {
			return "?string";
		}
		if (javaType == boolean.class || javaType == Boolean.class) {
			return "boolean";
		}
		if (javaType.isPrimitive() && javaType != char.class && javaType != void.class
				|| Number.class.isAssignableFrom(javaType)) {
			return "number";
		}
		return null;
	}

	/** Creates the Closure record type of the given fields, e.g. "{name: ?string, visible: boolean}". */
	private static String createRecordType(List<Field> fields) {
		List<String> entries = new ArrayList<>();
		for (Field field : fields) {
			entries.add(field.getName() + ": " + getClosureType(field.getType()));
		}
		return "{" + String.join(", ", entries) + "}";
	}

	/** Creates an object literal with the values of the given fields of the instance. */
	private static String createObjectLiteral(List<Field> fields, Object instance) throws SolmeRioException {
		List<String> entries = new ArrayList<>();
		for (Field field : fields) {
			try {
				Object value = field.get(instance);
				if (value instanceof Enum<?>) {
					value = ((Enum<?>) value).name();
				}
				entries.add(field.getName() + ": " + JsonUtils.serializeToJSON(value));
			} catch (IllegalAccessException e) {
				throw new SolmeRioException("Can not read field " + field + " for JavaScript generation", e);
			}
		}
		return "{" + String.join(", ", entries) + "}";
	}
}
