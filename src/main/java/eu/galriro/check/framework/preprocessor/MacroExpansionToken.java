package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * A token produced by expanding a macro. Its text and type come from the
 * macro's replacement list, its offsets and line from the macro invocation in
 * the file (so findings on it point at the invocation).
 */
public final class MacroExpansionToken implements IToken {

	private static final long serialVersionUID = 1L;

	private final ETokenType type;
	private final int offset;
	private final int endOffset;
	private final String text;
	private final int lineNumber;
	private final String originId;
	private final ELanguage language;

	/** The name of the (outermost) expanded macro. */
	private final String macroName;

	/** Constructor. */
	public MacroExpansionToken(ETokenType type, String text, IToken invocationStart, int invocationEndOffset,
			String macroName) {
		this(type, invocationStart.getOffset(), invocationEndOffset, text, invocationStart.getLineNumber(),
				invocationStart.getOriginId(), invocationStart.getLanguage(), macroName);
	}

	private MacroExpansionToken(ETokenType type, int offset, int endOffset, String text, int lineNumber,
			String originId, ELanguage language, String macroName) {
		this.type = type;
		this.offset = offset;
		this.endOffset = endOffset;
		this.text = text;
		this.lineNumber = lineNumber;
		this.originId = originId;
		this.language = language;
		this.macroName = macroName;
	}

	/** Returns the name of the expanded macro. */
	public String getMacroName() {
		return macroName;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public int getEndOffset() {
		return endOffset;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public String getOriginId() {
		return originId;
	}

	@Override
	public ETokenType getType() {
		return type;
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	public IToken newToken(ETokenType type, int offset, int endOffset, String text, String path) {
		return new MacroExpansionToken(type, offset, endOffset, text, lineNumber, path, language, macroName);
	}

	@Override
	public String toString() {
		return type + " '" + text + "' (expanded from " + macroName + ", line " + lineNumber + ")";
	}
}
