/*
 * Flags every NEXT SENTENCE statement in COBOL code. The single two-token pattern is passed to the
 * base class, which searches the filtered tokens and hands each occurrence to
 * createDiscouragedStatementFinding as a two-token sublist.
 */
package eu.galriro.check.cobol;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This check avoids usage of the discouraged statement NEXT SENTENCE.
 */
@Check(name = "Avoid NEXT SENTENCE statements",
languages = { ELanguage.COBOL }, parameters = {}, groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, description = "The statement NEXT SENTENCE should be avoided since it's effect on control flow can be changed by insertion of a "
		+ "simple dot (e.g., closing an IF-scope).")
public class CobolNextSentenceCheck extends CobolAvoidDiscouragedStatementsCheckBase {

	/**
	 * Creates check instance to search for "NEXT SENTENCE"
	 */
	public CobolNextSentenceCheck() {
		// singletonList supplies exactly one pattern, so the base class's loop over patterns runs
		// once.
		super(Collections.singletonList(new ETokenType[] { ETokenType.NEXT, ETokenType.SENTENCE }));
	}

	@Override
	protected void createDiscouragedStatementFinding(List<IToken> statementTokens) throws CheckException {
		// The message is fixed because the matched token types are always the same; the finding
		// covers NEXT through SENTENCE.
		createFinding("Discouraged NEXT SENTENCE statement", statementTokens.get(0), CollectionUtils.getLast(statementTokens));
	}

}
