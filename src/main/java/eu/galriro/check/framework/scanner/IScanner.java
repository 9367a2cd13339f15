package eu.galriro.check.framework.scanner;

import java.io.IOException;

/** A scanner that splits a text into tokens, one after the other. */
public interface IScanner {

	/**
	 * Returns the next token, or {@code null} at the end of the text.
	 *
	 * @throws ScannerException
	 *             for text that forms no valid token; the scanner has then
	 *             skipped it, so scanning can go on.
	 */
	IToken getNextToken() throws IOException, ScannerException;
}
