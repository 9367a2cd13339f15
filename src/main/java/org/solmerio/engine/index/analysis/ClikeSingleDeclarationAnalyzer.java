package org.solmerio.engine.index.analysis;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Finds declarations of several variables in one statement in C-like languages, such as
 * {@code int a, b;} or {@code var x = 1, y = 2;}: fields, global and local variable declarations with a
 * comma outside of parentheses, brackets, braces and (before the initializer) angle brackets.
 */
public class ClikeSingleDeclarationAnalyzer extends FindingAnalyzerBase {

	/** The category of the findings. */
	private static final String FINDING_CATEGORY = "Formatting";

	/** The group of the findings. */
	private static final String FINDING_GROUP = "Multiple declarations in same statement";

	/** The subtypes of attribute entities that declare variables. */
	private static final Set<String> ATTRIBUTE_SUBTYPES = Set.of("attribute", "global variable");

	/** The subtype of statement entities that declare local variables. */
	private static final String LOCAL_VARIABLE_SUBTYPE = "local variable";

	/** Constructor. */
	public ClikeSingleDeclarationAnalyzer() {
		super(FINDING_CATEGORY, FINDING_GROUP);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(TokenElementInfo element) {
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return;
		}
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			if (isDeclaration(entity) && declaresMultipleVariables(entity.ownStartTokens())) {
				List<IToken> tokens = entity.ownStartTokens();
				addFinding(element, tokens.get(0), tokens.get(tokens.size() - 1),
						"Multiple variables declared in one statement");
			}
		}
	}

	/** Returns whether the entity is a variable declaration. */
	private static boolean isDeclaration(ShallowEntity entity) {
		return (entity.getType() == EShallowEntityType.ATTRIBUTE && ATTRIBUTE_SUBTYPES.contains(entity.getSubtype()))
				|| (entity.getType() == EShallowEntityType.STATEMENT
						&& LOCAL_VARIABLE_SUBTYPE.equals(entity.getSubtype()));
	}

	/** Returns whether the declaration tokens contain a comma separating declarators. */
	private static boolean declaresMultipleVariables(List<IToken> tokens) {
		int nesting = 0;
		int angleNesting = 0;
		boolean inInitializer = false;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				nesting++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				nesting--;
			} else if (nesting == 0 && type == ETokenType.EQ) {
				inInitializer = true;
			} else if (nesting == 0 && !inInitializer && type == ETokenType.LT) {
				angleNesting++;
			} else if (nesting == 0 && !inInitializer && type == ETokenType.GT) {
				angleNesting--;
			} else if (nesting == 0 && type == ETokenType.COMMA) {
				if (angleNesting <= 0) {
					return true;
				}
			} else if (nesting == 0 && type == ETokenType.SEMICOLON) {
				inInitializer = false;
			}
		}
		return false;
	}
}
