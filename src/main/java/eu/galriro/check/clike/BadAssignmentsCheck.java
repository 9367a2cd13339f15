/*
 * Flags `=` tokens in the start tokens of while, if, else-if and for statements. The first loop
 * reports a conditional statement whose own start tokens hold any `=`. The second loop looks only
 * between the semicolons of a for header. Each statement gets at most one finding per loop, placed
 * on its first line.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Checks for assignments ('=') in conditions that could easily lead to
 * unreadable code.
 */
@Check(name = "Bad assignments", description = "Using assignments in places where comparison operators are frequently used can lead to unreadable code and thus should be avoided.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = { ELanguage.JAVA,
		ELanguage.XTEND,
		ELanguage.OBJECTIVE_C }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class BadAssignmentsCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		for (ShallowEntity statement : select(
				"//STATEMENT[subtype('while') or subtype('if') or subtype('else if') or subtype('elseif')]")) {
			List<IToken> tokens = statement.ownStartTokens();
			// Only EQ tokens count: `if (a == b)` holds no EQ token and passes, while `while ((c =
			// read()) != -1)` is reported.
			if (TokenStreamUtils.count(tokens, ETokenType.EQ) > 0) {
				createFindingOnFirstLine("Avoid assignments in `" + statement.getSubtype() + "` statements.", statement);
			}
		}
		for (ShallowEntity statement : select("//STATEMENT[subtype('for') ]")) {
			List<IToken> tokens = statement.ownStartTokens();
			// For `for (i = 0; i < n; i++)` only `i < n` is checked, so initializer and update
			// assignments are not reported.
			List<IToken> conditionTokens = TokenStreamUtils.tokensBetween(tokens,ETokenType.SEMICOLON, ETokenType.SEMICOLON);
			if (TokenStreamUtils.count(conditionTokens, ETokenType.EQ) > 0) {
				createFindingOnFirstLine("Avoid assignments in condition of `" + statement.getSubtype() + "` statements.", statement);
			}
		}
	}

}
