package eu.galriro.check.framework.scanner;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A single token produced by a scanner.
 */
@IndexValueClass
public interface IToken extends Serializable {

	/** Returns the plaintext of this token. */
	String getText();

	/** Returns the offset of this token. */
	int getOffset();

	/** Returns the offset of the token <em>after</em> this token. */
	int getEndOffset();

	/** Returns the line number of the start offset. */
	int getLineNumber();

	/**
	 * Returns the id of the resource that this token was created from. May be
	 * <code>null</code> in case of synthetic tokens.
	 */
	String getOriginId();

	/** Returns the type of this token. */
	public ETokenType getType();

	/** Get the language this token belongs to. */
	public ELanguage getLanguage();

	/** Creates a new token similar to this one (same language, etc.). */
	public IToken newToken(ETokenType type, int offset, int endOffset, String text, String path);

}
