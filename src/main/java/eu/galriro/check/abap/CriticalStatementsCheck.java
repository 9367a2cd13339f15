/*
 * Supplies the configurable list of critical ABAP statements and the finding prefix to
 * CriticalStatementsCheckBase. The base turns each entry's first keyword into an XPath subtype
 * filter. For multi-word entries such as GENERATE SUBROUTINE POOL, it also requires the
 * statement's start tokens to match every keyword in order. The finding then names the full
 * statement rather than just its first word.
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

/**
 * A check for searching critical statements as GENERATE etc. For every critical
 * statement found a finding is created.
 * 
 */
@Check(name = "Critical Statement", description = "Critical statements should be avoided since the "
		+ "danger to introduce security flaws is high. Usually these statements should be never used in "
		+ "production code. These statements might be necessary e.g., for code generators or other development "
		+ "related activities, but then the containing objects should be placed in packages which  will not "
		+ "be transported to the production system. Usages of critical statements should properly document "
		+ "why the statement is needed.\n\n" + "The statements which are regarded as critical can be specified in "
		+ "the analysis profile.\n\n" + "Statements which are considered as critical by default are:\n"
		+ "* `EDITOR-CALL` - allows to modify ABAP programs regardless if development authorization "
		+ "is granted to the executing user \n" + "* `GENERATE SUBROUTINE POOL` - generates FORM routines "
		+ "at runtime, security critical code could be obfuscated in this way. A "
		+ "severe vulnerability exists if the code is generated from an external input. \n"
		+ "* `INSERT REPORT` -  generates programs (REPORTS) at runtime, as with "
		+ "`GENERATE SUBROUTINE POOL`, security critical code could be obfuscated in this way. A severe "
		+ "vulnerability exists if the code is generated from external input.", groupName = "Security", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CriticalStatementsCheck extends CriticalStatementsCheckBase {

	/** Check name. */
	/* package */ static final String CHECK_NAME = "Critical Statement";

	/** List with critical statements. */
	@CheckOption(name = CHECK_NAME + " - List of Statements", description = "Comma separted list of keywords which introduce critical statemetns.")
	private Set<String> criticalStatements = new HashSet<>(
			CollectionUtils.asHashSet("EDITOR-CALL", "GENERATE SUBROUTINE POOL", "INSERT REPORT"));

	/** {@inheritDoc} */
	@Override
	protected Set<String> getStatements() {
		// The base splits each entry on whitespace. For a multi-word entry, every word must name
		// an ETokenType constant, with a hyphen read as an underscore, or the base's valueOf call
		// throws. An entry whose first word is EXEC selects the native SQL subtype instead.
		return criticalStatements;
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingsMessage() {
		// The base appends the statement in backticks, giving for example Critical statement:
		// `INSERT REPORT`. The trailing space here separates the two parts.
		return "Critical statement: ";
	}

}
