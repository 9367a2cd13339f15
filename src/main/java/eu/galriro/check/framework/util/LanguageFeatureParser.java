/*
 * Holds one reader per language as public static constants, built once when the class is loaded
 * and shared by every caller; AbapCheckUtils, for example, reaches getFunctionCallInfo through the
 * ABAP field.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.util.abap.AbapLanguageFeatureParser;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** The readers of language features, one per language. */
public final class LanguageFeatureParser {

	/** Java. */
	public static final JavaLanguageFeatureParser JAVA = new JavaLanguageFeatureParser();

	/** C#. */
	public static final CsLanguageFeatureParser CS = new CsLanguageFeatureParser();

	/** C and C++. */
	public static final CppLanguageFeatureParser CPP = new CppLanguageFeatureParser();

	/** Objective-C. */
	public static final ObjectiveCLanguageFeatureParser OBJECTIVE_C = new ObjectiveCLanguageFeatureParser();

	/** Python. */
	public static final PythonLanguageFeatureParser PYTHON = new PythonLanguageFeatureParser();

	/** ABAP. */
	public static final AbapLanguageFeatureParser ABAP = new AbapLanguageFeatureParser();

	/** Not instantiable. */
	private LanguageFeatureParser() {
		// Throwing, on top of being private, stops instances even when the constructor is reached
		// through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}
}
