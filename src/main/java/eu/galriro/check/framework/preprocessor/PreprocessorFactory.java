package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;

/** Creates preprocessors. */
public final class PreprocessorFactory {

	private PreprocessorFactory() {
		// not instantiable
	}

	/**
	 * Creates a preprocessor that works on the given file alone: for the C family
	 * a {@link CPreprocessor} without include resolution and without predefined
	 * macros, for ABAP an {@link AbapPreprocessor}. Empty for other languages.
	 */
	public static Optional<IPreprocessor> createLocalPreprocessor(ELanguage language) {
		if (CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES.contains(language)) {
			return Optional.of(new CPreprocessor(new ParsedMacroProvider()));
		}
		if (language == ELanguage.ABAP) {
			return Optional.of(new AbapPreprocessor());
		}
		return Optional.empty();
	}
}
