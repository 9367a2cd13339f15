/*
 * Reports RFC-enabled function modules whose first executable statement is not an authority check.
 * Each selected FUNCTION entity is first filtered by isRfcEnabled and then passed to the inherited
 * isStartingWithAuthorityCheck. That method skips declarations and leading trivial assignments,
 * then consults isStandardAuthorityCheck and the configured alternative patterns. The standard
 * test is widened here to also accept a call to AUTHORITY_CHECK_RFC. A failing module gets one
 * finding at its start line that names the module.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.Collections;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Checks if an RFC enabled function module is starting with an explicit AUTHORITY-CHECK.
 */
@Check(name = MissingAuthorityCheckInRfcFunctionModulesCheck.CHECK_NAME, languages = {
		ELanguage.ABAP }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, description =
		"RFC enabled function modules should contain an explicit `AUTHORITY-CHECK` before executing any statement. "
				+ "\n\n"
				+ "Custom authority check procedures which encapsulate the `AUTHORITY-CHECK` statement can be specified in the "
				+ "analysis profile as alternative authority check statements to avoid false positives.", groupName = "Security",
		defaultEnablement = EFindingEnablement.RED)
public class MissingAuthorityCheckInRfcFunctionModulesCheck extends MissingAuthorityCheckInObjectBase {

	/**
	 * Logical name to associate the findings with this check in the check dropins
	 * configuration.
	 */
	/* package */ static final String CHECK_NAME = "Missing AUTHORITY-CHECK in RFC enabled function modules";

	// Each pattern is matched case-insensitively against the whole normalized start text of the
	// first statement; the empty default accepts only standard checks.
	@CheckOption(name = CHECK_NAME + " - Alternative authority check statements", description = "Comma separated list (regular expressions) "
			+ "for alternative authority check statements, e.g. call to custom methods which encapsulate AUTHORITY-CHECK.")
	private Set<String> alternativeAuthorityChecks = Collections.emptySet();

	@Override
	protected String getXPathSelectionString() {
		return "//METHOD[subtype('function')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// This reads the unfiltered text of the whole file, not of the entity, so every function
		// module in the file gets the same answer.
		if (!isRfcEnabled()) {
			return;
		}

		if (isStartingWithAuthorityCheck(entity)) {
			return;
		}

		// Token 1 follows the FUNCTION keyword, so for FUNCTION z_rfc_read. the message names
		// z_rfc_read.
		String functionName = entity.ownStartTokens().get(1).getText();
		createFinding(
				"Missing authority check at start of RFC enabled function module `" + functionName + "`",
				entity.getStartLine());
	}

	private boolean isRfcEnabled() throws CheckException {
		return AbapCheckUtils.hasMetaCommentForRfcEnablement(
				context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT));
	}

	@Override
	protected Set<String> getAlternativeAuthorityChecksOption() {
		return alternativeAuthorityChecks;
	}
	
	@Override
	protected boolean isStandardAuthorityCheck(ShallowEntity firstStatement) {
		UnmodifiableList<IToken> tokens = firstStatement.ownStartTokens();
		// The literal is compared with its quotes and ignoring case, so 'authority_check_rfc'
		// counts, but a function name passed in a variable does not.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL) && 
				tokens.get(2).getText().equalsIgnoreCase("'AUTHORITY_CHECK_RFC'")) {
			return true;
		}
		// Otherwise the statement must have the authority-check subtype.
		return super.isStandardAuthorityCheck(firstStatement);
	}
}
