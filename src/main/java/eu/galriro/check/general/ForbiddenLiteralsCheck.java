/*
 * Reports literal tokens that no allow-list regex accepts, and skips whole files whose uniform
 * path matches an exclusion regex. Both option lists are compiled into one alternation pattern
 * each in `initialize`, which must run before `execute` because `execute` and `isValidToken` use
 * the compiled patterns. `isValidToken` and `getFindingMessage` are the per-token hooks supplied
 * to the base class, whose own `execute` is reached only when the path is not excluded.
 */
package eu.galriro.check.general;

import eu.galriro.check.cpp.misra.TokenFilterCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Detects Tokens representing forbidden Literals
 *
 */
@Check(name = ForbiddenLiteralsCheck.CHECK_NAME, description = "Move the declaration to a literal-definition file.", groupName = "Readability", languages = {
		ELanguage.ABAP, ELanguage.JAVA, ELanguage.CPP, ELanguage.OPEN_CL, ELanguage.RUST, ELanguage.VB,
		ELanguage.COBOL, ELanguage.CS, ELanguage.ADA, ELanguage.SQLSCRIPT, ELanguage.PLSQL, ELanguage.TSQL,
		ELanguage.MATLAB, ELanguage.PHP, ELanguage.RUBY, ELanguage.JAVASCRIPT, ELanguage.DELPHI, ELanguage.IEC61131,
		ELanguage.FORTRAN, ELanguage.XTEND, ELanguage.SWIFT, ELanguage.OCAML, ELanguage.OSCRIPT, ELanguage.GROOVY,
		ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.PYTHON, ELanguage.OBJECTIVE_C }, defaultEnablement = EFindingEnablement.OFF, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ForbiddenLiteralsCheck extends TokenFilterCheckBase {

	/** The name of this check. */
	public static final String CHECK_NAME = "Forbidden literals";

	/** Matches the whole uniformPath */
	@CheckOption(name = CHECK_NAME + " - Excluded files", description = "A list of java-regex patterns for ignored file names."
			+ " The specified files can be used for declaring literals as they are excluded from the check.")
	private List<String> ignoredUniformPathRegexes = new ArrayList<>(
			Arrays.asList(".*/constant\\..*", ".*/literals\\..*"));

	/** Matches the whole string of a Literal */
	@CheckOption(name = CHECK_NAME + " - Excluded literals", description = "A list of java-regex patterns for allowed literals."
			+ " The specified literals are ignored by the check.")
	private List<String> ignoredLiteralRegexes = new ArrayList<>(Arrays.asList("0", "1", "\"\"", "''", "\".*_constant\""));

	/**
	 * Pattern that combines {@link #ignoredUniformPathRegexes} to a single pattern
	 */
	private Pattern ignoredUniformPathPatterns;

	/**
	 * Pattern that combines {@link #ignoredLiteralRegexes} to a single pattern
	 */
	private Pattern ignoredLiteralPatterns;

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// This runs once on the option values. Changes to the lists after this call have no effect
		// until `initialize` runs again.
		ignoredUniformPathPatterns = compileRegexList(ignoredUniformPathRegexes);
		ignoredLiteralPatterns = compileRegexList(ignoredLiteralRegexes);
	}

	/** Compiles the given regexes into a single pattern */
	public Pattern compileRegexList(List<String> regexes) {
		// Wrapping each regex in its own group keeps an alternation inside one regex from spilling
		// into the next. For example, `["0", "1"]` becomes `(0)|(1)`. An empty list yields `()`,
		// which matches no non-empty text.
		StringJoiner joiner = new StringJoiner(")|(", "(", ")");
		regexes.stream().forEach(regex -> joiner.add(regex));
		// A malformed regex in either option makes `Pattern.compile` throw a
		// `PatternSyntaxException` here.
		return Pattern.compile(joiner.toString());
	}

	/**
	 * Executes the check, if the file's path is not excluded.
	 */
	@Override
	public void execute() throws CheckException {
		String uniformPath = context.getUniformPath();

		if (ignoredUniformPathPatterns.matcher(uniformPath).matches()) {
			return;
		}

		// Delegating only after the path test lets excluded files produce no findings at all.
		super.execute();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isValidToken(IToken token) {
		// Only literal tokens can be reported, so every other token passes.
		if (!token.getType().isLiteral()) {
			return true;
		}

		// The whole literal text must match. Under the defaults, `1` passes but `10` does not, and
		// `"foo_constant"` passes through the last default regex.
		if (ignoredLiteralPatterns.matcher(token.getText()).matches()) {
			return true;
		}

		// A literal that no allow-list regex accepts is the only case that yields a finding.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(IToken token) {
		// The literal is shortened and escaped by the two library calls before it is wrapped in
		// backticks, so long strings stay brief in the message.
		String message = MarkupUtils.escapeMarkdownRelevantSymbols(StringUtils.shortenLiteral(token.getText(), 5));
		return "`" + message + "` should be defined in separate file";
	}

}
