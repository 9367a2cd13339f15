/*
 * Scans each selected statement token by token for signs of formatting. It reports a method name
 * containing "format" right after a dot, and any plus operator, which signals string
 * concatenation. The base class selects the entities and calls `processEntity` for each one. The
 * scan stops at the first lambda arrow, so tokens after it are never examined.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.AvoidStringFormatInLogStatementsBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This check raises findings on *.format calls and String concatenation in
 * log statements.
 */
@Check(name = "Avoid String.format or String formatting in log statements (Java)", description = "Log statements should not include String.format or String formatting, because they can lead to unnecessary background operations even for disabled log levels.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaAvoidStringFormatInLogStatementCheck extends AvoidStringFormatInLogStatementsBase {

	/**
	 * Finding message for String.format or *.format usage in log statements
	 */
	private static final String FINDING_MESSAGE_STRING_FORMAT = "Avoid using String.format or *.format in log statements";

	/**
	 * Finding message for String formatting via "+" in log statements
	 */
	private static final String FINDING_MESSAGE_STRING_FORMATTING = "Avoid using String formatting in log statements";

	/** Name of the format method */
	private static final String FORMAT_METHOD_NAME = "format";

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();
		// Starting `lastToken` at the first token makes the first iteration compare that token
		// with itself. A dot token's text never contains "format", so this start cannot produce a
		// match.
		IToken lastToken = entityTokens.get(0);
		for (IToken currentToken : entityTokens) {
			if (currentToken.getType() == ETokenType.ARROW) {
				// stop at lambda expressions
				return;
			}
			// For `String.format(...)` the tokens are `String`, `.`, `format`, so the dot precedes
			// "format" and a finding is raised. Because `contains` is used, names such as
			// `formatted` after a dot are reported too.
			if (lastToken.getType() == ETokenType.DOT && currentToken.getText().contains(FORMAT_METHOD_NAME)) {
				createFindingOnFirstLine(FINDING_MESSAGE_STRING_FORMAT, entity);
			}

			// Every plus counts, including numeric addition such as `i + 1`. Each match calls
			// `createFindingOnFirstLine` again, so one statement can trigger several calls.
			if (currentToken.getType() == ETokenType.PLUS) {
				createFindingOnFirstLine(FINDING_MESSAGE_STRING_FORMATTING, entity);
			}

			lastToken = currentToken;
		}
	}

}
