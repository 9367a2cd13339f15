package eu.galriro.check.framework.scanner;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the scanners for the languages. */
public final class ScannerFactory {

	/** Not instantiable. */
	private ScannerFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates a scanner for the given text of the given language; the tokens
	 * carry the given origin id.
	 */
	public static IScanner newScanner(ELanguage language, String text, String originId) {
		return new TableScanner(ScannerSpec.forLanguage(language), language, text, originId);
	}
}
