/*
 * Reports each `goog.bind(` call so it can be rewritten as an arrow function. The base class finds
 * every `identifier . identifier (` sequence in the tokens of outermost statements, and
 * processFoundSequence keeps only those whose first and third tokens read `goog` and `bind`.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.lib.commons.collections.UnmodifiableList;

@Check(name = "Call of goog.bind() can be replaced with arrow function", description = "A `goog.bind()` call is usually easier to read if a ES6 arrow function is used instead, e.g. `result => {this.drawResult(result)}`.", groupName = "Bad practice", languages = {
		ELanguage.JAVASCRIPT }, defaultEnablement = EFindingEnablement.YELLOW, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ReplaceGoogBindWithArrowFunctionCheck extends TokenPatternJavaScriptCheckBase {

	/**
	 * This pattern matches the beginning of a method call "foo.bar(".
	 */
	private static final ETokenType[] JS_METHOD_CALL = { ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.IDENTIFIER,
			ETokenType.LPAREN };

	@Override
	protected ETokenType[] getTokenPattern() {
		return JS_METHOD_CALL;
	}

	@Override
	protected void processFoundSequence(UnmodifiableList<IToken> tokens, int index) throws CheckException {
		IToken firstToken = tokens.get(index);
		// index + 2 is the identifier after the dot; in a chain like `a.goog.bind(` the sequence
		// also matches starting at `goog`, so it is reported too.
		if (firstToken.getText().equals("goog") && tokens.get(index + 2).getText().equals("bind")) {
			// The finding is placed on the `goog` token.
			createFinding("Replace `goog.bind()` call with arrow function", firstToken);
		}
	}
}
