package org.solmerio.engine.sourcecode.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Access to the shallow parsers for the engine, reporting a language without a shallow parser as a
 * {@link SolmeRioException}.
 */
public final class SolmeRioShallowParserUtils {

	/** Not instantiable. */
	private SolmeRioShallowParserUtils() {
		// utility class
	}

	/**
	 * Creates a new shallow parser for the language.
	 *
	 * @throws SolmeRioException
	 *             if the language has no shallow parser.
	 */
	public static IShallowParser createParser(ELanguage language) throws SolmeRioException {
		try {
			return ShallowParserFactory.createParser(language);
		} catch (ShallowParserException e) {
			throw new SolmeRioException("Cannot parse " + language + ": " + e.getMessage(), e);
		}
	}
}
