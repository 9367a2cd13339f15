/*
 * Flags COBOL PERFORM ranges written with THROUGH or THRU. The constructor gives the base class
 * two four-token type patterns. The base class scans the filtered tokens for each pattern in turn
 * and passes every match to createDiscouragedStatementFinding as a sublist of exactly four tokens,
 * which is reported with its text.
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
 * This check avoids usage of the discouraged statements PERFORM THROUGH and PERFORM THRU.
 */
@Check(name = "Avoid PERFORM THROUGH statements",
languages = { ELanguage.COBOL }, parameters = {}, groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, description = "The statements PERFORM THROUGH, and PERFORM THRU should not be used since it leads to maintenance problems. "
		+ "If a new paragraph is inserted between start and end paragraph of the perform, there might be unintended executions of this new paragraph.")
public class CobolAvoidPerformCheck extends CobolAvoidDiscouragedStatementsCheckBase {

	/**
	 * Creates check instance to search for "PERFORM <IDENTIFIER> THROUGH <IDENTIFIER>" or "PERFORM <IDENTIFIER> THRU <IDENTIFIER>"
	 */
	public CobolAvoidPerformCheck() {
		// The two patterns differ only in the third token, so both spellings are caught; all
		// THROUGH matches are reported before any THRU match.
		super(Arrays.asList(
				new ETokenType[] { ETokenType.PERFORM, ETokenType.IDENTIFIER, ETokenType.THROUGH, ETokenType.IDENTIFIER },
				new ETokenType[] { ETokenType.PERFORM, ETokenType.IDENTIFIER, ETokenType.THRU, ETokenType.IDENTIFIER }));
	}

	@Override
	protected void createDiscouragedStatementFinding(List<IToken> statementTokens) throws CheckException {
		// Token texts are joined with single spaces, so PERFORM A THRU B gives "Discouraged
		// statement PERFORM A THRU B" whatever the original spacing.
		String message = "Discouraged statement " + TokenStreamTextUtils.concatTokenTexts(statementTokens, " ");
		// The finding spans from the PERFORM token to the final identifier.
		createFinding(message, statementTokens.get(0), CollectionUtils.getLast(statementTokens));
	}

}
