package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Provides descriptions for one of the HTTP methods. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(ASolmeRioServiceMethodDocs.class)
public @interface ASolmeRioServiceMethodDoc {

	/** The HTTP method to which the description applies. */
	EHttpMethod method();

	/** Description of the method. */
	String description();

	/** Description of the method's return value. */
	String returnValue();

}
