package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;
import eu.galriro.check.framework.typetracker.clike.CLikeTypeInfoExtractor;

import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the {@link ITypeInfoExtractor} of a language. */
public final class TypeInfoExtractorFactory {

	/** Not instantiable. */
	private TypeInfoExtractorFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the language has a type info extractor: the languages with
	 * type tracking, which rests on these extractors.
	 */
	public static boolean supportsLanguage(ELanguage language) {
		return TypeTrackerFactory.supportsLanguage(language);
	}

	/**
	 * Returns the extractor for the language (the C-like one for all languages
	 * but ABAP). The logger (may be null) is not needed by the extractors.
	 */
	public static ITypeInfoExtractor getTypeInfoExtractor(ELanguage language, ILogger logger) {
		if (language == ELanguage.ABAP) {
			return new AbapTypeInfoExtractor();
		}
		return new CLikeTypeInfoExtractor();
	}
}
