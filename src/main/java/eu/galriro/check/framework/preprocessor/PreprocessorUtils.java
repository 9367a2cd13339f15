package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.scanner.ELanguage;

/** Utilities on preprocessing. */
public final class PreprocessorUtils {

	private PreprocessorUtils() {
		// not instantiable
	}

	/** Returns whether the language has a preprocessor (the C family and ABAP, whose macros are expanded). */
	public static boolean hasPreprocessor(ELanguage language) {
		return language == ELanguage.ABAP || CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES.contains(language);
	}
}
