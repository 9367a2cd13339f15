/*
 * Reports every use of the ABAP keyword pair CLIENT SPECIFIED as a cross-client database access
 * finding. The check reads the file's filtered, preprocessed tokens, keeps only keyword tokens and
 * searches that reduced list for the two-token sequence. Each match becomes one finding spanning
 * both tokens.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Check detecting CLIENT SPECIFIED database accesses based on the keyword
 * tokens.
 */
@Check(name = "Cross-client database access", description = CrossClientDatabaseAccessCheck.FINDING_DESCRIPTION, groupName = "Security", languages = ELanguage.ABAP, defaultEnablement = EFindingEnablement.RED)
public class CrossClientDatabaseAccessCheck extends CheckImplementationBase {

	/** The finding desription. */
	protected static final String FINDING_DESCRIPTION = "The addition `CLIENT SPECIFIED` for the Open SQL "
			+ "statements `SELECT`, `INSERT`, `UPDATE`, `MODIFY`, `DELETE` and `OPEN CURSOR` allows "
			+ "access to data of an other client than the client to which the current user is "
			+ "logged in. Since there is no authority check performed, a user could possibly access "
			+ "data in a client where he has no authorization.\n\nNote that there is no need to add "
			+ "a condition to the `WHERE` clause for restricting the selection to the current logon "
			+ "client (e.g. `MANDT = SY-MANDT`) together with `CLIENT-SPECIFIED`. Without `CLIENT "
			+ "SPECIFIED` this is ensured by the Open SQL statements.\n\nSee also  "
			+ "[ABAP Security Note on Cross-Client Database Access]((http://help.sap.com/abapdocu_751/"
			+ "en/abenclient_dependent_scrty.htm)).";

	/**
	 * Runs once per analysed file, using the tokens supplied by the inherited context.
	 */
	@Override
	public void execute() throws CheckException {

		// Dropping non-keyword tokens means CLIENT and SPECIFIED only need to be adjacent among
		// keywords, so any non-keyword token between them does not prevent a match.
		List<IToken> keywordTokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED).stream()
				.filter(token -> token.getType().isKeyword()).collect(Collectors.toList());

		// Returned indices point into keywordTokens, not the full token stream, so they must only
		// be used with that list.
		for (int i : TokenStreamUtils.firstTokenOfTypeSequences(keywordTokens, 0, ETokenType.CLIENT,
				ETokenType.SPECIFIED)) {
			// A match covers two tokens, so i + 1 is the SPECIFIED token and stays within the
			// list.
			createFinding("Cross-client database access (usage of `CLIENT SPECIFIED`)", keywordTokens.get(i),
					keywordTokens.get(i + 1));
		}
	}

}
