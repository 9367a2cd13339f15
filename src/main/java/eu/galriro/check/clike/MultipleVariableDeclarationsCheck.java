/*
 * Reports local variable statements and attributes that declare several variables at once, naming
 * each variable in the finding. Each selector picks entities that contain a comma. Their own start
 * tokens are split at top-level commas, and each part is reduced to its variable name by cutting
 * off any initializer and taking the last identifier.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

@Check(name = "Each variable should be declared on a separate line", description = "No mass delaration of variables like:\n"
		+ "``` cpp \n int a, b, c;\n int a=1, b=1, c=2, d=3;\n``` \n"
		+ "Instead, declare or initalize every variable in its own line:\n``` cpp\n"
		+ " int a=1;\n int b=1;\n int c=2;\n int d=3;\n``` \n", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
				ELanguage.CPP, ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MultipleVariableDeclarationsCheck extends CheckImplementationBase {

	/** The opening parentheses */
	private static final List<ETokenType> ALL_OPEN_PAREN = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LT,
			ETokenType.LBRACK);

	/** The closing parentheses */
	private static final List<ETokenType> ALL_CLOSE_PAREN = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.GT,
			ETokenType.RBRACK);

	/** Selectors for local variables and attributes */
	private static final List<String> ENTITY_SELECTORS = Arrays
			.asList("//STATEMENT[anytoken('" + ETokenType.COMMA + "') and subtype('" + "local variable"
					+ "')]",
					"//ATTRIBUTE[anytoken('" + ETokenType.COMMA + "') and subtype('" + "attribute" + "')]");

	@Override
	public void execute() throws CheckException {
		for (String selector : ENTITY_SELECTORS) {
			for (ShallowEntity entity : select(selector)) {
				processEntity(entity);
			}
		}
	}

	/**
	 * Processes the entity.
	 */
	private void processEntity(ShallowEntity entity) throws CheckException {
		// Commas inside parentheses, braces, angle brackets or square brackets are not split
		// points, so `Map<K, V> m;` stays one part, while `int a = f(1, 2), b;` becomes `int a =
		// f(1, 2)` and `b`.
		List<List<IToken>> declarations = TokenStreamUtils.splitWithNesting(entity.ownStartTokens(), ETokenType.COMMA,
				ALL_OPEN_PAREN, ALL_CLOSE_PAREN);
		// One part means every comma was nested, as in a generic type or a call argument, and no
		// finding is created.
		if (declarations.size() > 1) {
			List<String> names = getVariableNames(declarations);
			// The names are joined with commas and a final `and`, e.g. `a, b and c should be
			// declared on a separate line`.
			createFinding(StringUtils.joinDifferentLastDelimiter(names, ", ", " and ") + " should be declared on a separate line",
					entity);
		}
	}

	/**
	 * Returns the names of the variables.
	 */
	private static List<String> getVariableNames(List<List<IToken>> declarations) {
		List<String> names = new ArrayList<>();

		for (List<IToken> declaration : declarations) {
			// Remove the initialization of the variable
			List<List<IToken>> initialization = TokenStreamUtils.splitWithNesting(declaration, ETokenType.EQ, ALL_OPEN_PAREN,
					ALL_CLOSE_PAREN);
			// A top-level `=` splits off the initializer, and keeping part 0 turns `a = f(1, 2)`
			// into `a`; an equals sign nested in brackets is not a split point.
			if (initialization.size() > 1) {
				declaration = initialization.get(0);
			}

			// Scanning backwards finds the name after any type tokens: `int a` yields `a`, and a
			// part with no identifier adds no name.
			for (int i = declaration.size() - 1; i >= 0; i--) {
				if (declaration.get(i).getType().equals(ETokenType.IDENTIFIER)) {
					names.add(declaration.get(i).getText());
					break;
				}
			}
		}

		return names;
	}

}
