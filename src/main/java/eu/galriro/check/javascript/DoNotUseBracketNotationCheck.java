package eu.galriro.check.javascript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Report string literal array element accesses.
 *
 * See {@link #DESCRIPTION} for details.
 */
@Check(name = "Bracket notation should be replaced by dot notation", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, description = DoNotUseBracketNotationCheck.DESCRIPTION, languages = {
		ELanguage.JAVASCRIPT }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DoNotUseBracketNotationCheck extends EntityCheckBase {

	/** The check description. */
	protected static final String DESCRIPTION = "Even if there is full type information about a JavaScript class, the Closure compiler cannot infer the return type if a field is accessed with bracket notation (the compiler does not evaluate the string value within the brackets) \n"
			+ "\n" + "Example: \n" + "``` js \n"
			+ "// The compiler will not resolve this (stringified) access of 'name' \n"
			+ "// -> myName is of type \"unknown\"\r\n" + "let myName = this.view['name'] \n" + "\n"
			+ "// Working: Access via dot notation \n"
			+ "// -> myRealName will have the correct type (here: probably a string) \n" + "let myRealName = this.view.name \n"
			+ "```";

	/** Search pattern for property access via bracket notation with a string literal. */
	private static final ETokenType[] STRING_ACCESS_PATTERN = { ETokenType.IDENTIFIER, ETokenType.LBRACK,
			ETokenType.STRING_LITERAL, ETokenType.RBRACK };

	/** Search pattern for property access via bracket notation with a template literal. */
	private static final ETokenType[] TEMPLATE_LITERAL_ACCESS_PATTERN = { ETokenType.IDENTIFIER, ETokenType.LBRACK,
			ETokenType.TEMPLATE_LITERAL, ETokenType.RBRACK };

	// Named group that carries the unquoted name into the finding message.
	private static final String SIMPLE_NAME_PATTERN_GROUP = "simple";

	/**
	 * String/template literal pattern: Starts and ends with {@code "},
	 * {@code '} or a backtick and contains only basic
	 * identifier characters ASCII characters and digits, no underscores
	 */
	private static final Pattern JAVASCRIPT_QUOTED_IDENTIFIER_PATTERN = Pattern
			.compile("^[\"'`](?<" + SIMPLE_NAME_PATTERN_GROUP + ">[A-Za-z][A-Za-z0-9]*)[\"'`]$");

	/**
	 * Returns all starting indices for a specific token pattern within a list of
	 * tokens.
	 */
	private static List<Integer> getStartingIndicesForPattern(List<IToken> tokens, ETokenType[] pattern) {
		// Searches the whole entity, from index 0 up to the last token index.
		return TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size() - 1, pattern);
	}

	@Override
	protected String getXPathSelectionString() {
		// Only outermost simple statements are inspected; their included tokens cover the nested
		// ones, so each access is reported once.
		return "//STATEMENT[subtype('simple statement') and not(ancestor::STATEMENT[subtype('simple statement')])]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.includedTokens();

		/**
		 * Traverse through the list of tokens and consider all token sequences
		 * that match the patterns "X [ 'string' ]" or "X [ `template` ]".
		 */
		List<Integer> foundSequenceIndices = getStartingIndicesForPattern(tokens, STRING_ACCESS_PATTERN);
		// String and template matches are merged into one list, so a single pass handles both;
		// findings come out string matches first, then template matches.
		foundSequenceIndices.addAll(getStartingIndicesForPattern(tokens, TEMPLATE_LITERAL_ACCESS_PATTERN));

		for (int indexOfFindingSequence : foundSequenceIndices) {
			processFoundSequence(tokens, indexOfFindingSequence);
		}
	}

	/** Checks on each found sequence whether a finding should be created or not. */
	private void processFoundSequence(UnmodifiableList<IToken> tokens, int indexOfFindingSequence) throws CheckException {
		// Offset 2 is the literal between the brackets, still with its quotes.
		String accessedFieldName = tokens.get(indexOfFindingSequence + 2).getText();

		/**
		 * Check whether the accessed property name is e.g. a simple string with no
		 * underscores or unicode characters but with digits and upper/lower case
		 * letters
		 */
		Matcher identifierMatcher = JAVASCRIPT_QUOTED_IDENTIFIER_PATTERN.matcher(accessedFieldName);
		// The whole literal must match, so quoted names with underscores, dollar signs, spaces,
		// escapes or a leading digit are skipped because they have no plain dot form. For example
		// 'a_b' and '1x' give no finding, while "fooBar2" does.
		if (identifierMatcher.matches()) {
			// For "'name'" this yields "name", giving the message "[...] should be replaced with
			// `.name`".
			String simpleName = identifierMatcher.group(SIMPLE_NAME_PATTERN_GROUP);
			createFinding("Field access `[" + accessedFieldName + "]` should be replaced with `." + simpleName + "`",
					tokens.get(indexOfFindingSequence));
		}
	}

}
