package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This checks searches for ABAP reports which have no mandatory authority check
 * before statements of the program are executed. Because everyone could call a
 * program without explicitly typing a transaction code if the user has
 * permission to execute the statement <code>SUBMIT</code>. For instance:
 * <p>
 * <code>SUBMIT my_program AND RETURN</code>
 * <p>
 * Here is an example to provide an explicit exception, if the
 * user is not allowed to execute the program:
 * 
 * <pre>
 * REPORT Z_ZREPORT.
 * 
 * AUTHORITY-CHECK OBJECT 'Z_SOL'
 * ID 'ACTVT'  FIELD '16'.
 * IF sy-subrc NE 0.
 *   RAISE no_authority.
 * ENDIF.
 * </pre>
 */
@Check(name = MissingAuthorityCheckInReportCheck.CHECK_NAME, languages = {
		ELanguage.ABAP }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, description =
		"Executable programs (reports) ---introduced with statement `REPORT` or `PROGRAM`--- should "
				+ "contain an explicit `AUTHORITY-CHECK` before executing any statement. "
				+ "This is especially relevant since programs may be executed not only via transaction codes but by other "
				+ "programs using the SUBMIT statement. In these cases no implicit authority check is performed by the system."
				+ "\n\n"
				+ "The `AUTHORITY-CHECK` is expected to be placed at the beginning of the `INITIALIZATION` or `START-OF-SELECTION` event block, or "
				+ "before the first executable statement if none of these blocks is explicitly specified."
				+ "\n\n"
				+ "Custom authority check procedures which encapsulate the `AUTHORITY-CHECK` statement can be specified in the "
				+ "analysis profile as alternative authority check statements to avoid false positives.", groupName = "Security",
		defaultEnablement = EFindingEnablement.RED)
public class MissingAuthorityCheckInReportCheck extends MissingAuthorityCheckInObjectBase {

	/**
	 * Logical name to associate the findings with this check in the check dropins
	 * configuration.
	 */
	/* package */ static final String CHECK_NAME = "Missing AUTHORITY-CHECK in reports/programs";

	private static final String FINDINGS_MESSAGE = "Missing authority check at start of program";

	@CheckOption(name = CHECK_NAME + " - Alternative authority check statements", description = "Comma separated list (regular expressions) "
			+ "for alternative authority check statements, e.g. call to custom methods which encapsulate AUTHORITY-CHECK.")
	private Set<String> alternativeAuthorityChecks = Collections.emptySet();

	@Override
	protected String getXPathSelectionString() {
		// One entity per REPORT or PROGRAM declaration.
		return "//TYPE[subtype('report') or subtype('program')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// INITIALIZATION is consulted first and wins if it starts with a check. Otherwise
		// START-OF-SELECTION decides. If neither block passes and START-OF-SELECTION is absent,
		// the finding goes to the program start.
		if (checkInitializationBlocks()) {
			return;
		}

		if (checkStartOfSelectionBlocks()) {
			return;
		}

		// Reached only when no START-OF-SELECTION block exists and INITIALIZATION did not start
		// with a check. The program's statements follow the REPORT or PROGRAM statement.
		if (!isStartingWithAuthorityCheck(entity, "following::")) {
			createFinding(FINDINGS_MESSAGE, entity.getStartLine());
		}
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	private boolean checkInitializationBlocks() throws CheckException {
		// Searches the whole file, not just the given entity, and only the first block of each
		// kind is inspected.
		List<ShallowEntity> initializationBlocks = select("//METHOD[subtype('initialization')]");

		return !initializationBlocks.isEmpty() && isStartingWithAuthorityCheck(initializationBlocks.get(0));
	}

	private boolean checkStartOfSelectionBlocks() throws CheckException {
		List<ShallowEntity> startOfSelectionBlocks = select("//METHOD[subtype('start-of-selection')]");
		if (startOfSelectionBlocks.isEmpty()) {
			return false;
		}
		ShallowEntity startOfSelection = startOfSelectionBlocks.get(0);

		// The finding is placed on the block itself. Returning true afterwards prevents a second
		// finding at the program start.
		if (!isStartingWithAuthorityCheck(startOfSelection)) {
			createFinding(FINDINGS_MESSAGE, startOfSelection.getStartLine());
		}

		return true;
	}

	@Override
	protected Set<String> getAlternativeAuthorityChecksOption() {
		return alternativeAuthorityChecks;
	}
}
