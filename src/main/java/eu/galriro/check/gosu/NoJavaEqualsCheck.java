/*
 * Flags calls of "equals" in Gosu statements. The XPath string preselects statements containing a
 * DOT, IDENTIFIER, LPAREN sequence. processEntity then scans each statement's own start tokens for
 * a dot followed directly by an identifier whose text is exactly "equals". It reports on that
 * identifier token, so a statement with two such calls gets two findings.
 */
package eu.galriro.check.gosu;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This check enforces the use of Gosu comparison operators instead of the Java
 * equals method
 */
@Check(name = "Use Gosu comparison operators instead of java `equals`", description = "Use Gosu `==` and `!=` operators where possible instead of using the `equals` method on objects to avoid null-safety issues.", groupName = "Bad practice", languages = ELanguage.GOSU, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoJavaEqualsCheck extends EntityFindingCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "The usage of `equals` is discouraged. Use the comparison operators `==` and `!=` instead";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		for (Integer index : TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.DOT))) {
			// The bounds test handles a dot as the last token: with 4 tokens and a dot at index 3,
			// next is 4 and is skipped.
			int next = index + 1;
			if (next < tokens.size() && isEquals(tokens.get(next))) {
				createFinding(getFindingMessage(entity), tokens.get(next));
			}
		}

	}

	/**
	 * Both the type and the text must match, and the text comparison is case-sensitive, so
	 * "Equals" is not flagged, and a string literal "equals" fails the type test.
	 */
	private static boolean isEquals(IToken token) {
		boolean isIdentifier = token.getType().equals(ETokenType.IDENTIFIER);
		boolean isEsquals = "equals".equals(token.getText());
		return isIdentifier && isEsquals;
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {	
		// This only narrows the candidates; it does not require the identifier to be equals, which
		// processEntity checks.
		return "//STATEMENT[token-sequence('DOT', 'IDENTIFIER', 'LPAREN')]";
	}
}
