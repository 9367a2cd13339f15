package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser;
import eu.galriro.check.framework.shallowparser.languages.clike.CLikeShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cobol.CobolShallowParser;
import eu.galriro.check.framework.shallowparser.languages.generic.EndKeywordShallowParser;
import eu.galriro.check.framework.shallowparser.languages.python.PythonShallowParser;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the shallow parsers for the languages. */
public final class ShallowParserFactory {

	/** The languages parsed by the C-like parser. */
	private static final Set<ELanguage> C_LIKE_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.C,
			ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL,
			ELanguage.JAVASCRIPT, ELanguage.GOSU, ELanguage.GROOVY, ELanguage.KOTLIN, ELanguage.SWIFT,
			ELanguage.XTEND, ELanguage.RUST, ELanguage.PHP);

	/** The languages parsed by the parser for blocks closed by end keywords. */
	private static final Set<ELanguage> END_KEYWORD_LANGUAGES = EnumSet.of(ELanguage.MATLAB, ELanguage.VB,
			ELanguage.PLSQL, ELanguage.SQLSCRIPT, ELanguage.TSQL, ELanguage.OSCRIPT, ELanguage.IEC61131);

	/** Not instantiable. */
	private ShallowParserFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether a shallow parser exists for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return C_LIKE_LANGUAGES.contains(language) || END_KEYWORD_LANGUAGES.contains(language)
				|| language == ELanguage.ABAP || language == ELanguage.PYTHON || language == ELanguage.COBOL;
	}

	/**
	 * Creates a new shallow parser for the language.
	 *
	 * @throws ShallowParserException
	 *             if the language has no shallow parser.
	 */
	public static IShallowParser createParser(ELanguage language) throws ShallowParserException {
		if (C_LIKE_LANGUAGES.contains(language)) {
			return new CLikeShallowParser(language);
		}
		if (END_KEYWORD_LANGUAGES.contains(language)) {
			return new EndKeywordShallowParser(language);
		}
		switch (language) {
		case ABAP:
			return new AbapShallowParser();
		case PYTHON:
			return new PythonShallowParser();
		case COBOL:
			return new CobolShallowParser();
		default:
			throw new ShallowParserException("No shallow parser for " + language);
		}
	}
}
