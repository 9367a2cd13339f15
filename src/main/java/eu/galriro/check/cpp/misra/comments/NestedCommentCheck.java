package eu.galriro.check.cpp.misra.comments;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Finds nested comments as required by MISRA rule 3.1.
 * <p>
 * Implements checks for Java, C++, C#, and JavaScript.
 */
@Check(description = "Comments should not contain `//` or `/*` sequences, indicating nested comments.",
		groupName = "Bad practice", name = "Comments should not contain nested comments",
		defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.JAVA, ELanguage.CPP,
				ELanguage.JAVASCRIPT, ELanguage.CS }, parameters = {})
@CheckRuleset(ruleId = "3.1", ruleset = ERuleset.MISRA)
public class NestedCommentCheck extends CommentCheckBase {

	private static final String SLASH_ASTERISK = "/*";
	private static final String SLASH_SLASH = "//";

	/** We also need to take care of URLs that may include <code>//</code> */
	private static final Pattern URL_PREFIX = Pattern.compile("\\S+://");

	/** {@inheritDoc} */
	@Override
	protected void processComment(IToken token, int startLine, int endLine) throws CheckException {
		String tokenText = token.getText();

		if (tokenText.startsWith(SLASH_ASTERISK)) {
			// block comments may contain neither /* nor //
			createFindingsForNestedComment(removeUrls(StringUtils.stripPrefix(tokenText, SLASH_ASTERISK)), startLine,
					endLine, SLASH_ASTERISK, SLASH_SLASH);
		} else if (tokenText.startsWith(SLASH_SLASH)) {
			// comments consisting only of slashes are skipped
			if (!tokenText.replace("/", "").trim().isEmpty()) {
				// nested // comments may never contain /*
				createFindingsForNestedComment(removeUrls(StringUtils.stripPrefix(tokenText, SLASH_SLASH)), startLine,
						endLine, SLASH_ASTERISK);
			}
		}

	}

	/** Removes any URLs (prefix matching {@link #URL_PREFIX}) from the input text. */
	protected static String removeUrls(String commentText) {
		return URL_PREFIX.matcher(commentText).replaceAll("");
	}

	/** Creates findings for nested comments containing the forbidden sequences. */
	private void createFindingsForNestedComment(String commentText, int startLine, int endLine,
			String... forbiddenSequences) throws CheckException {
		// A forbidden sequence gives at most one finding per comment, however often it occurs.
		for (String forbiddenSequence : forbiddenSequences) {
			if (commentText.contains(forbiddenSequence)) {
				createFinding("Comment should not contain `" + forbiddenSequence + "`", startLine, endLine);
			}
		}
	}

}
