package org.solmerio.engine.persistence.index;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;
import org.solmerio.engine.persistence.index.schema.EStorageOption;

/**
 * Annotations for indices. Only classes annotated with this annotation will be taken
 * into account by the {@link IndexCrawler} (see {@link #name()} and {@link #options()}).
 *
 * <pre>
 * &#64;{@link Index}(name="index-name", options=[...])
 * public class MyIndex implements IMyIndex { ...
 * </pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface Index {

	/** Returns the name of the index. */
	String name();

	/**
	 * Returns the options for the index.
	 */
	EStorageOption[] options() default {};


	/**
	 * Returns the {@link Class}es of the index-values of interest.
	 */
	Class<?>[] valueClasses() default {};

	/**
	 * Returns the fully qualified class names of index-value classes.
	 *
	 * @see #valueClasses()
	 */
	String[] valueClassNames() default {};
}
