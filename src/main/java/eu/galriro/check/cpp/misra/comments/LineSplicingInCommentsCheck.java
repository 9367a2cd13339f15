/*
 * Flags line splicing in end-of-line comments. A comment token qualifies when its trimmed text
 * ends with a backslash, or when it contains a backslash directly followed by a newline. Block
 * comments are never flagged. The finding is placed on the comment's start line only.
 */
package eu.galriro.check.cpp.misra.comments;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Checks for line splicing (i.e. trailing backslashes) in end-of-line comments.
 * <p>
 * Implements MISRA rule 3.2.
 */
@Check(description = "Comments should not use line splicing, as this can easily lead to broken code. "
		+ "Remove the backslash `\\` at the end of the comment.", groupName = "Correctness", name = "Comments "
				+ "should not use line splicing", defaultEnablement = EFindingEnablement.RED, languages = {
						ELanguage.CPP }, parameters = {})
@CheckRuleset(ruleId = "3.2", ruleset = ERuleset.MISRA)
public class LineSplicingInCommentsCheck extends CommentCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processComment(IToken token, int startLine, int endLine) throws CheckException {
		String tokenText = token.getText();

		// Trimming lets a backslash followed by trailing spaces still count. The newline test
		// catches a splice inside token text that runs over more than one line.
		if (token.getType() == ETokenType.END_OF_LINE_COMMENT
				&& (tokenText.trim().endsWith("\\") || tokenText.contains("\\\n"))) {
			createFinding("Line splicing is not allowed in comments", startLine);
		}
	}

}
