/*
 * Reports Python `print` calls as findings, token by token, in every statement of a file. An
 * option can exempt files that contain a main method. `execute` first scans the statements with
 * `PythonMainMethodUtils` and stores the result in `isMainFile`, and only then hands control to
 * the base class. `processTokens` reads that flag to decide whether to skip the file, and
 * otherwise reports each match of `PRINT_PATTERN`.
 */
package eu.galriro.check.python;

import eu.galriro.check.base.EntityTokenCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/** Use logging framework instead of using print statements. */
@Check(name = "Do not use print", description = AvoidPrintCallCheck.DESCRIPTION, groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidPrintCallCheck extends EntityTokenCheckBase {

	/** Check description. */
	protected static final String DESCRIPTION = "Use the official logging framework instead of print statements.\n"
			+ "\n" + "```\n" + "# instead of\n" + "print('Watch out!')\n" + "\n" + "#use\n" + "import logging\n"
			+ "logging.warning('Watch out!')\n" + "```";

	// Matches a token whose text is exactly `print`, captured as group 0, followed by an
	// identifier, a literal or a bracketed group skipped with its nested parentheses. So
	// `print('x')` and `print x` both match, but `printer(x)` does not.
	private static final TokenPattern PRINT_PATTERN = new TokenPattern().regex("^print$").group(0)
			.alternative(ETokenClass.IDENTIFIER, ETokenClass.LITERAL,
					new TokenPattern().skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false));

	/** Allow or disallow prints in main file. */
	@CheckOption(name = "Allow print statements in main file", description = "If this options is checked, it is allowed to use print statements in files with the main method. This is useful for command line tools.")
	private boolean allowInMainFile = false;

	// Per-run state: it is recomputed at the start of every `execute`, so it always describes the
	// file being checked.
	private boolean isMainFile = false;

	@Override
	public void execute() throws CheckException {
		// Must run before `super.execute()`, or `processTokens` would see the value left from the
		// previous file.
		isMainFile = isMainFile();
		super.execute();
	}

	private boolean isMainFile() throws CheckException {
		// Uses the same `//STATEMENT` selection as token processing and stops at the first
		// statement recognised as a main method.
		for (ShallowEntity statement : select(getXPathSelectionString())) {
			if (PythonMainMethodUtils.isMainMethod(statement)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		// Both conditions must hold: a main file with the option off is still checked in full.
		if (allowInMainFile && isMainFile) {
			return;
		}
		for (TokenPatternMatch match : PRINT_PATTERN.findAll(tokens)) {
			// Only group 0, the `print` token, is marked, and each match gives its own finding.
			createFinding("Do not use `print()`", match.groupTokens(0));
		}
	}

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

}
