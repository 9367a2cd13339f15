package org.solmerio.engine.index.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/** Constants that are shared by index based analysis processors. */
public class IndexBasedAnalysisConstants {

	/** The languages currently supported by index based analysis. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(
			ELanguage.ABAP, ELanguage.ADA, ELanguage.COBOL,
			ELanguage.CPP, ELanguage.CS, ELanguage.DELPHI,
			ELanguage.HANA_VIEW, ELanguage.FORTRAN, 
			ELanguage.GROOVY, ELanguage.IEC61131, ELanguage.JAVA,
			ELanguage.JAVASCRIPT, ELanguage.LINE, ELanguage.MATLAB,
			ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS,
			ELanguage.OPEN_CL, ELanguage.OSCRIPT, ELanguage.PHP,
			ELanguage.PLSQL, ELanguage.PYTHON, 
			ELanguage.RUST,
			ELanguage.SIMULINK, ELanguage.SQLSCRIPT, ELanguage.VB,
			ELanguage.XML, ELanguage.XTEND,
			ELanguage.SWIFT, ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.OBJECTIVE_C);

	/**
	 * Languages that are not code languages. This is used to only enable some
	 * analyses if there is actual source code.
	 */
	private static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(
			ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS, ELanguage.SIMULINK);

	/**
	 * Check that the given set of languages contains at least one code
	 * language.
	 */
	public static boolean containsCodeLanguage(
			Collection<ELanguage> languages) {
		// An empty collection yields false. Any language not listed as non-code counts as code,
		// even one missing from SUPPORTED_LANGUAGES.
		for (ELanguage language : languages) {
			if (!NON_CODE_LANGUAGES.contains(language)) {
				return true;
			}
		}

		return false;
	}
}
