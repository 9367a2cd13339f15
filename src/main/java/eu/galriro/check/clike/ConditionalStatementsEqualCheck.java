/*
 * Reports branches of one conditional construct whose bodies are the same. The base class extracts
 * the block groups, buckets each non-empty block by the int from hashBlockContent, and creates one
 * sibling finding per bucket that holds more than one block. Only the hashing is defined here, and
 * the option chooses whether it uses token text or token types.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.clike.ConditionalBlock;

import java.util.ArrayList;
import java.util.List;

/** Check to detect if1 { a = 1 + 2 } else { a = 1 + 2 }. */
@Check(name = ConditionalStatementsEqualCheck.CHECK_NAME, description = ConditionalStatementsEqualCheck.DESCRIPTION, languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.OPEN_CL, ELanguage.JAVASCRIPT, ELanguage.XTEND,
		ELanguage.SWIFT, ELanguage.GROOVY, ELanguage.GOSU, ELanguage.KOTLIN,
		ELanguage.OBJECTIVE_C }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE }, groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW)
public class ConditionalStatementsEqualCheck extends CLikeConditionalBlockCheckBase {

	/** The check description */
	public static final String DESCRIPTION = "Statements inside the body of `if, else, else-if` or `switch/case` constructs should not be the same, "
			+ "because it introduces unnecessary duplicated code. A way to deal with equal statements in conditional expressions is to merge the condition and keep the body once.\n"
			+ "\n" + "``` js " + "\n// " + "The following piece of code:" + "\n   if (condition1) { " + "\n     foo(); "
			+ "\n   } else if (condition2) { " + "\n     foo(); " + "\n   } else { " + "\n     bar(); "
			+ "\n   } \n" + "\n// can be rewritten as: " + "\n   if (condition1 || condition2) { " + "\n     foo(); "
			+ "\n   } else { " + "\n     bar(); " + "\n   }" + "\n```";

	// Default true compares exact text; with false, bodies such as `a = 1 + 2` and `b = 3 + 4` can
	// match because only their token type sequences are hashed.
	@CheckOption(name = "Statements in Conditional Expression are equal: Use character equality.", description = "The check can search for equality of the tokens or the string representation of the checked conditional statements. If checked, the character equality is used which is much more precise and only creates findings if the conditional statements are exactly the same on the character level. If not checked, equality of the tokens is used which will generate findings that are likely to be equal in meaning.")
	private boolean useCharacterEquality = true;

	/** The name of the check, must match the file and class name. */
	public static final String CHECK_NAME = "Statements in Conditional Expression are equal";

	/** {@inheritDoc} */
	@Override
	protected String getFindingsMessage() {
		// Every finding of this check carries the same message, the check name.
		return CHECK_NAME;
	}

	/** {@inheritDoc} */
	@Override
	protected int hashBlockContent(ConditionalBlock block) {
		if (useCharacterEquality) {
			// hash the concatenated token texts of all statements
			StringBuilder representation = new StringBuilder();
			for (ShallowEntity statement : block.getContent()) {
				// Statement texts are joined with no separator, so the result depends on how
				// concatTokenTexts renders each statement's tokens.
				representation.append(TokenStreamTextUtils.concatTokenTexts(statement.includedTokens()));
			}
			// The base class buckets blocks only by this int, so blocks with equal strings always
			// land together.
			return representation.toString().hashCode();
		}

		// hash only the token types of all statements
		List<ETokenType> tokenTypes = new ArrayList<>();
		for (ShallowEntity statement : block.getContent()) {
			// Types of all statements go into one flat list, so statement boundaries do not affect
			// the hash.
			statement.includedTokens().forEach(token -> {
				tokenTypes.add(token.getType());
			});
		}
		// List.hashCode depends on element order, so the same token types in another order usually
		// give a different value.
		return tokenTypes.hashCode();
	}
}
