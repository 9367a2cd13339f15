package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/** Base class of checks that examine each comment of the (filtered) code. */
public abstract class CommentCheckBase extends CheckImplementationBase {

	/** Processes one comment token, spanning the given lines (1-based, inclusive). */
	protected abstract void processComment(IToken comment, int startLine, int endLine) throws CheckException;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (IToken token : context.getTokens(getCodeViewOption())) {
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				int startLine = token.getLineNumber() + 1;
				processComment(token, startLine, startLine + countLineBreaks(token.getText()));
			}
		}
	}

	/** Counts the line breaks in the text. */
	private static int countLineBreaks(String text) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				count++;
			}
		}
		return count;
	}
}
