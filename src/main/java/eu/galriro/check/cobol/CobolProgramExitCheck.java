/*
 * Flags STOP RUN and EXIT PROGRAM statements in COBOL code. The constructor gives the base class
 * two two-token type patterns. The base class searches the filtered tokens for each pattern in
 * turn and hands each match, two tokens long, to createDiscouragedStatementFinding, which reports
 * it with the matched text.
 */
package eu.galriro.check.cobol;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This check avoids usage of the discouraged statements STOP RUN or EXIT PROGRAM in favor of GO BACK.
 */
@Check(name = "Avoid discouraged exit statements",
languages = { ELanguage.COBOL }, parameters = {}, groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, description = "The statements STOP RUN and EXIT PROGRAM should not be used. "
		+ "They can often be replaced with the safer statement GO BACK.")
public class CobolProgramExitCheck extends CobolAvoidDiscouragedStatementsCheckBase {

	/**
	 * Creates check instance to search for "STOP RUN" or "EXIT PROGRAM"
	 */
	public CobolProgramExitCheck() {
		// The order of the arrays sets the order of reporting: all STOP RUN findings come before
		// any EXIT PROGRAM finding.
		super(Arrays.asList(new ETokenType[] { ETokenType.STOP, ETokenType.RUN }, new ETokenType[] { ETokenType.EXIT, ETokenType.PROGRAM }));
	}

	@Override
	protected void createDiscouragedStatementFinding(List<IToken> statementTokens) throws CheckException {
		// For example, the tokens STOP and RUN give "Discouraged exit statement STOP RUN", since
		// the texts are joined by single spaces.
		String message = "Discouraged exit statement " + TokenStreamTextUtils.concatTokenTexts(statementTokens, " ");
		createFinding(message, statementTokens.get(0), CollectionUtils.getLast(statementTokens));
	}

}
