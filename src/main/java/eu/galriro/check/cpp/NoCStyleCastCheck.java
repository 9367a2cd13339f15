package eu.galriro.check.cpp;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Check for findings related to the c-style casts
 */
@Check(name = "No C-Style casts", description = "C-style casting should not be used. Contrary to C++ casting, e.g. `static_cast<>()`, c-style casting, e.g. `(int*) variable`, cannot be checked during the compile time and might fail or give you unexpected behaviour during runtime.", groupName = "Bad practice", languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoCStyleCastCheck extends EntityCheckBase {

	/** Regex to match a C-style cast */
	private static final Pattern C_STYLE_CAST_PATTERN = Pattern.compile("\\(" + CppLanguageFeatureParser.VALID_IDENTIFIER_PATTERN + "\\*?\\)\\(?(" + CppLanguageFeatureParser.VALID_IDENTIFIER_PATTERN + ")\\)?");

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// select all statements containing lparen, rparen or identifier tokens
		return "//STATEMENT[anytoken('" + ETokenType.LPAREN + "','" + ETokenType.RPAREN + "','" + ETokenType.IDENTIFIER + "')]";
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// NoCStyleCastCheck is only applied for cpp files
		if (!isCpp()) {
			// Files not recognised as C++ get no findings: the base processing is never reached.
			return;
		}
		super.execute();
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		if (containsCStyleCast(entity)) {
			// Only one finding per statement, at its start line, even if it holds several casts.
			createFinding("Avoid using c-style casts", entity.getStartLine());
		}
	}

	/** Checks if the given statement has a match for c-style cast regex. */
	public boolean containsCStyleCast(ShallowEntity entity) {
		// Do NOT use getTokens here. nested statements(e.g. in if-clause)
		// should NOT be found here. They will be found on their own.
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		// Uses find(), so a cast anywhere in the statement's own text is enough. The operand may
		// be wrapped in one pair of parentheses, and only a single trailing '*' is accepted inside
		// the cast parentheses.
		return C_STYLE_CAST_PATTERN.matcher(TokenStreamTextUtils.concatTokenTexts(tokens)).find();
	}
}
