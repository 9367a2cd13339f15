/*
 * Flags SQLScript identifier tokens with inconsistent casing, in two passes over one file's
 * filtered tokens. The first pass skips double-quoted names and reports single-quoted ones. For
 * every other identifier it records the token and its exact spelling under its uppercase form, and
 * it reports at once any name that mixes upper and lower case. The second pass then reports every
 * token of an uppercase form that was written in more than one spelling. Both maps are instance
 * state, and execute resets them before each run.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Set;

import org.solmerio.lib.commons.collections.SetMap;

@Check(

		name = "Unquoted identfieres",

		description = "Internally unquoted identifiers are treated as uppercase. Thus it should be avoided to mix cases. "
				+ "This check will also produce findings for identifiers if the name itself is mixed cased (camel case). "
				+ "Camel-casing should be not used to seperate words in identifiers since this formatting might be lost when auto-formatting of the source code is applied (e.g. uppercase or lowercase all unquoted identifieres).\n"
				+ "\n" + "See also: SAP HANA SQLScript Reference. Document Version: 1.0 - 2016-05-11. SAP SE, Walldorf, Germany, 2016. Chapter 5.1.",

		groupName = "Bad Practice (SQLScript)",

		languages = { ELanguage.SQLSCRIPT })
public class UnquotedIdentifiersCheck extends CheckImplementationBase {

	private final SetMap<String, IToken> identifierToTokenMap = new SetMap<>();

	private final SetMap<String, String> normalizedToActualNamesMap = new SetMap<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Clearing first keeps tokens and spellings from an earlier execute call out of this run's
		// findings.
		identifierToTokenMap.clear();
		normalizedToActualNamesMap.clear();
		for (IToken token : context.getTokens(ECodeViewOption.FILTERED)) {
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER) {
				checkIdentifierAndFillMaps(token);
			}
		}
		// This must run after the loop, because a spelling conflict is only known once all tokens
		// have been collected.
		checkForMixedUsedUnquotedIdentifiers();
	}

	private void checkIdentifierAndFillMaps(IToken token) throws CheckException {

		String identifier = token.getText();

		// Double-quoted identifiers are left out entirely: they get no finding and no map entry.
		if (isDoubleQuoted(identifier)) {
			return;
		}

		// Single-quoted tokens get a finding and are kept out of the maps, so they never take part
		// in a casing conflict.
		if (isSingleQuoted(identifier)) {
			createFinding("Usage of single quotes at " + identifier, token);
			return;
		}

		addIdentifierToMaps(token);

		if (isMixedCased(identifier)) {
			createFinding("Un-quoted identifier '" + identifier + "' with mixed upper and lower case letters", token);
		}
	}

	private void checkForMixedUsedUnquotedIdentifiers() throws CheckException {
		for (String normalizedName : identifierToTokenMap.getKeys()) {
			Set<String> actualNames = normalizedToActualNamesMap.getCollection(normalizedName);
			// For example, `myTab` and `MYTAB` both map to `MYTAB`. The spelling set then has size
			// 2, so both tokens get a finding, and `myTab` has already had a mixed-case finding as
			// well.
			if (actualNames != null && actualNames.size() > 1) {
				String findingsMessge = "Unquoted identifier is used in differnt casings " + actualNames;
				for (IToken token : identifierToTokenMap.getCollection(normalizedName)) {
					createFinding(findingsMessge, token);
				}
			}
		}
	}

	private void addIdentifierToMaps(IToken token) {
		String normalizedIdentifier = token.getText().toUpperCase();
		identifierToTokenMap.add(normalizedIdentifier, token);
		normalizedToActualNamesMap.add(normalizedIdentifier, token.getText());
	}

	private static boolean isDoubleQuoted(String identifier) {
		return identifier.startsWith("\"") && identifier.endsWith("\"");
	}

	private static boolean isSingleQuoted(String identifier) {
		return identifier.startsWith("'") && identifier.endsWith("'");
	}
	
	private static boolean isMixedCased(String identifier) {
		// A string with no letters, such as `_1`, equals both its upper and lower case form and so
		// is never mixed.
		boolean containsLowerCaseLetters = !identifier.equals(identifier.toUpperCase());
		boolean containsUperCaseLetters = !identifier.equals(identifier.toLowerCase());
		return (containsLowerCaseLetters && containsUperCaseLetters);
	}

}
