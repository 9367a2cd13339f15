package eu.galriro.check.framework.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for scanning. */
public final class ScannerUtils {

	/** Not instantiable. */
	private ScannerUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Reads all tokens of the scanner into the given list. Scanner errors do not
	 * stop the scanning; they are added to the given exception list.
	 */
	public static void readTokens(IScanner scanner, List<IToken> tokens, List<ScannerException> exceptions)
			throws IOException {
		while (true) {
			try {
				IToken token = scanner.getNextToken();
				if (token == null) {
					return;
				}
				tokens.add(token);
			} catch (ScannerException e) {
				exceptions.add(e);
			}
		}
	}

	/** Returns the tokens of the given text; text that forms no valid token is skipped. */
	public static List<IToken> getTokens(String text, ELanguage language) {
		return getTokens(text, language, null);
	}

	/**
	 * Returns the tokens of the given text, carrying the given origin id; text
	 * that forms no valid token is skipped.
	 */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		List<IToken> tokens = new ArrayList<>();
		try {
			readTokens(ScannerFactory.newScanner(language, text, originId), tokens, new ArrayList<>());
		} catch (IOException e) {
			throw new AssertionError("Scanning a string cannot fail with an I/O error", e);
		}
		return tokens;
	}
}
