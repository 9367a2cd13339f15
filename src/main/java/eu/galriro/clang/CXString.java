package eu.galriro.clang;

/**
 * A string returned by libclang ({@code CXString}). Its text is copied when libclang returns it, and libclang's string
 * is disposed at once; {@link Clang#clang_getCString(CXString)} reads the text.
 */
public class CXString {

	/** The text, null for libclang's null string. */
	final String text;

	/** Constructor. */
	CXString(String text) {
		this.text = text;
	}
}
