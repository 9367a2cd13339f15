/*
 * Reports each IEC 61131 keyword or operator token whose trimmed text differs from its uppercase
 * form, labelling the finding as keyword or operator and suggesting the uppercase spelling.
 */
package eu.galriro.check.iec61131;

import eu.galriro.check.base.EntityTokenCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * <p>
 * Checks if all keywords and operators in the IEC61131 have been written in
 * uppercase.
 * </p>
 * 
 */
@Check(description = "All keywords and operators in Structured Text should be written in uppercase.", groupName = "Bad practice", name = "Assert uppercase keywords and operators", languages = {
		ELanguage.IEC61131 }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE }, defaultEnablement = EFindingEnablement.YELLOW)
public class AssertUppercaseKeywordsAndOperators extends EntityTokenCheckBase {

	@Override
	public String getXPathSelectionString() {
		return "//*";
	}

	@Override
	public void processTokens(List<IToken> tokens) throws CheckException {

		for (IToken token : tokens) {

			if (token.getType().isKeyword() || token.getType().isOperator()) {
				// Trimming first means whitespace around the token text neither causes nor hides a
				// finding.
				String text = token.getText().trim();

				if (!isUpperCase(text)) {
					String prefix = "Keyword";
					// A token that counts as both keyword and operator is labelled Operator,
					// because this test overrides the Keyword default.
					if (token.getType().isOperator()) {
						prefix = "Operator";
					}

					createFinding(prefix + " should be written in uppercase (`" + text + "` -> `"
							+ text.toUpperCase() + "`)", token);
				}
			}
		}
	}

	/** Returns true if the given text is non-empty and written in uppercase. */
	public static boolean isUpperCase(String text) {

		// An empty trimmed text returns false, so such a token is still reported.
		if (text == null || text.length() == 0) {
			return false;
		}

		// Characters without case are unchanged by toUpperCase, so ":=" passes, while "If" becomes
		// "IF" and fails.
		return text.equals(text.toUpperCase());
	}

}
