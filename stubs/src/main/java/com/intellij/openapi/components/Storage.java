// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A file that state is stored in. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {

	/** The file name. */
	String value();

	/** Whether the file roams. */
	RoamingType roamingType() default RoamingType.DEFAULT;
}
