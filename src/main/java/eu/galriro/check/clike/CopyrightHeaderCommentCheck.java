package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckGroupNames;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Reports files that do not start with a comment containing the copyright
 * header (a comment matching the configured regular expression).
 */
@Check(name = CopyrightHeaderCommentCheck.CHECK_NAME, description = CopyrightHeaderCommentCheck.DESCRIPTION, groupName = CheckGroupNames.BAD_PRACTICE, defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.C, ELanguage.CPP, ELanguage.OBJECTIVE_C, ELanguage.JAVASCRIPT,
		ELanguage.GOSU, ELanguage.GROOVY, ELanguage.KOTLIN, ELanguage.SWIFT }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CopyrightHeaderCommentCheck extends CheckImplementationBase {

	/** The name. */
	static final String CHECK_NAME = "Missing copyright header";

	/** The description. */
	static final String DESCRIPTION = "Each file should start with a comment holding the copyright header. The "
			+ "comments before the first code of the file are searched for the configured pattern.";

	/** The regular expression the header comment must contain a match of. */
	@CheckOption(name = CHECK_NAME + " - Header pattern", description = "Regular expression that the copyright "
			+ "header comment must contain a match of (case-insensitive).")
	private String headerRegex = "copyright";

	/** The compiled header pattern. */
	private Pattern headerPattern;

	@Override
	public void initialize() throws CheckException {
		// A blank option would compile to a pattern that finds a match in every comment, so null
		// or blank falls back to the default.
		String regex = headerRegex == null || headerRegex.isBlank() ? "copyright" : headerRegex;
		headerPattern = CheckUtils.compilePatternFromCheckOptionRegex("(?i)" + regex, CHECK_NAME, "header pattern");
	}

	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(ECodeViewOption.UNFILTERED);
		for (IToken token : tokens) {
			// Only the leading run of comments counts, so a header comment placed after the
			// package line is not found.
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				break;
			}
			// find() accepts a match anywhere inside the comment text; the whole comment need not
			// match.
			if (headerPattern.matcher(token.getText()).find()) {
				// One matching comment is enough, and the remaining leading comments are not
				// examined.
				return;
			}
		}
		createFinding("The file does not start with a copyright header comment", 1);
	}
}
