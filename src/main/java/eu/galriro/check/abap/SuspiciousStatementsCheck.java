/*
 * Supplies the keyword list and message prefix for a statement-keyword check on ABAP code,
 * inheriting everything else from CriticalStatementsCheckBase. The keyword set defaults to CALL
 * TRANSACTION and EXEC SQL and can be replaced through a comma-separated check option. The check
 * is switched off by default and belongs to the security group.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Checks for suspicious, complicated statements, e.g. EXEC SQL */
@Check(name = SuspiciousStatementsCheck.CHECK_NAME, description = SuspiciousStatementsCheck.FINDING_DESCRIPTION,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, groupName = "Security",
		defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.ABAP)
public class SuspiciousStatementsCheck extends CriticalStatementsCheckBase {

	/** Description of this check's findings. */
	protected static final String FINDING_DESCRIPTION = "Suspicious statements are statements which "
			+ "may introduce security risks if not used properly.\n\n"
			+ "Examples of such statements are:\n\n" + "* `CALL TRANSACTION` - executes the stated SAP transaction "
			+ "code, authorization of the user is only check if stated explicitly.\n"
			+ "* `EXEC SQL` - executes native SQL\n\n"
			+ "The list of relevant statements is specified in the analysis profile.";

	/** Check name */
	static final String CHECK_NAME = "Suspicious Statements";

	/** List of suspicious statements. */
	@CheckOption(name = CHECK_NAME + " - List of Statements",
			description = "Comma separted list of keywords which introduce suspicious statements.")
	private Set<String> suspiciousStatements = new HashSet<>(
			CollectionUtils.asHashSet("CALL TRANSACTION", "EXEC SQL"));

	/** {@inheritDoc} */
	@Override
	protected Set<String> getStatements() {
		// Returns the option field itself, not a copy, so any change made to the returned set also
		// changes the configured value.
		return suspiciousStatements;
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingsMessage() {
		// Only a prefix; the trailing colon and space keep any text appended after it separated.
		return "Suspicious statement: ";
	}
}
