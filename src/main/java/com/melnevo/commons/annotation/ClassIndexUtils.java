package com.melnevo.commons.annotation;

import com.google.common.collect.Streams;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.stream.Collectors;

import org.atteo.classindex.ClassIndex;

/** Utils for {@link org.atteo.classindex.ClassIndex}. */
public class ClassIndexUtils {

	/**
	 * Same as
	 * {@link org.atteo.classindex.ClassIndex#getAnnotated(java.lang.Class) ClassIndex.getAnnotated} but only returns
	 * classes on which the annotation is present.
	 */
	public static Iterable<Class<?>> getAnnotated(Class<? extends Annotation> annotation) {
		Iterable<Class<?>> annotated = ClassIndex.getAnnotated(annotation);
		// The index may list classes where the annotation is not directly present, so the result
		// is filtered by a reflective check.
		return Streams.stream(annotated).filter(clazz -> clazz.isAnnotationPresent(annotation))
				.collect(Collectors.toList());
	}

	/**
	 * Same as {@link org.atteo.classindex.ClassIndex#getSubclasses(Class)} but returns only non-abstract classes.
	 */
	public static <T> Iterable<Class<? extends T>> getConcreteSubclasses(Class<T> superClass) {
		// Interfaces also count as abstract by their modifiers, so they are filtered out too.
		return Streams.stream(ClassIndex.getSubclasses(superClass))
				.filter(clazz -> !Modifier.isAbstract(clazz.getModifiers()))
				.collect(Collectors.toList());
	}
}
