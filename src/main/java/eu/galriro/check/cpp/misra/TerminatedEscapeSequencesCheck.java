package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks for escape sequences with octal or hexadecimal formatting that are not terminated.
 */
@Check(
		name = "Terminate octal and hexadecimal escape sequence",
		description = "Octal and hexadecimal sequences must be followed by another escape sequence or the end of the literal to prevent " +
				"confusion about their belonging. Valid example: \"\\xA1BC\" (string literal ends after hex literal). Invalid example: " +
				"\"\\x3AFX (hex literal is followed by another character which is not part of the hex literal)",
		groupName = "Readability",
		defaultEnablement = EFindingEnablement.RED,
		languages = ELanguage.CPP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRuleset(ruleId = "4.1", ruleset = ERuleset.MISRA)
public class TerminatedEscapeSequencesCheck extends TokenFilterCheckBase {

	private static final EnumSet<ETokenType> CHECKED_TOKENTYPES = 
			EnumSet.of(ETokenType.STRING_LITERAL, ETokenType.CHARACTER_LITERAL);
	
	// Additional infos about the regex: starting with a negative lookbehind assertion so that the check for a
	// escape character doesn't match for escaped backslashes \\ . The next group matches for escaped octal,
	// hexadecimal, unicode 4. or unicode 8. sequence e.g. \101, \xFF, \u00F7, \U000000F7. The last part
	// matches the first character that is not a single quote, double quote or backslash, so no violation is
	// created when the sequence is directly followed by a quote or another escape sequence.
	private static final Pattern UNTERMINATED_OCTAL_OR_HEXADECIMAL_SEQUENCE = Pattern.compile(
			"(?<!\\\\)(\\\\[0-7]{1,3}+|\\\\x[0-9a-fA-F]++|\\\\u[0-9a-fA-F]{4}+|\\\\U[0-9a-fA-F]{8})[^'\"\\\\]");
	
	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(IToken token) {
		return "`" + getFirstNonterminatedOctalOrHexadecimalEscapeSequence(token).get() + 
				"` is expected to be terminated by another escape sequence or the end of the literal";
	}
	
	/**
	 * Searches unterminated escape sequences in the provided string literal
	 * and returns the first one. Examples for unterminated escape sequences:
	 * "\314C" or "\0CC" 
	 */
	private static Optional<String> getFirstNonterminatedOctalOrHexadecimalEscapeSequence(IToken token) {
		Matcher matcher = UNTERMINATED_OCTAL_OR_HEXADECIMAL_SEQUENCE.matcher(token.getText());
		if (matcher.find()) {
			return Optional.of(matcher.group(1));
		}
		return Optional.empty();
	}
    
    /** Terminated octal and hexadecimal escape sequences are valid, everything else is invalid*/
	@Override
	protected boolean isValidToken(IToken token) {
		if (!CHECKED_TOKENTYPES.contains(token.getType())) {
			return true;
		}
		return !getFirstNonterminatedOctalOrHexadecimalEscapeSequence(token).isPresent();
	}
}
