// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.intellij.util.xmlb.annotations.Transient;

/** Helpers for stored state beans. */
public final class XmlSerializerUtil {

	private XmlSerializerUtil() {
	}

	/** Copies the stored fields (not static, final, transient or {@link Transient}) of one bean to another. */
	public static <T> void copyBean(T from, T to) {
		for (Class<?> type = from.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isTransient(modifiers)
						|| field.isAnnotationPresent(Transient.class)) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(to, field.get(from));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Cannot copy " + field, e);
				}
			}
		}
	}
}
