package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks whether pragmas are used.
 */
@Check(name = PragmaCheck.CHECK_NAME, description = "Pragmas ``##...`` to suppress messages from the Extended "
		+ "Program Check or from syntax check should not be used. Instead, invalid findings may be blacklisted in Melnevo.", groupName = "Findings Suppression", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class PragmaCheck extends CheckImplementationBase {

	/** Name of check */
	public static final String CHECK_NAME = "Pragmas should not be used";

	@CheckOption(name = CHECK_NAME + " - Pragma selection", description = "Regular expression for selecting "
			+ "pragmas, for example 'SHADOW.*'. Matches only against the pragma text, without '##'. If it is specified, the check option "
			+ "'Use pragma selection as whitelist' specifies whether it is treated as a white list or a black list. If it is not specified, "
			+ "all pragmas are reported as finding.")
	private String selectedPragmasRegex = "";

	@CheckOption(name = CHECK_NAME + " - Use pragma selection as whitelist", description = "If enabled, "
			+ "'pragma selection' is treated as white list (all pragmas not matching 'pragma selection' are reported as finding). If not enabled, "
			+ "'pragma selection' is treated as black list (all pragmas matching 'pragma selection' are reported as finding).")
	private boolean isWhitelist = false;
	
	private Pattern selectedPragmasPattern;

	@Override
	public void initialize() throws CheckException {
		selectedPragmasPattern = CheckUtils.compilePatternFromCheckOptionRegex(selectedPragmasRegex, CHECK_NAME,
				"pragma selection");
	}

	@Override
	public void execute() throws CheckException {
		for (int i = 0; i < context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED).size(); i++) {
			IToken token = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED).get(i);
			if (token.getType() == ETokenType.PRAGMA_DIRECTIVE) {
				// The finding line is the token's line number plus one.
				processPragma(token.getText(), token.getLineNumber() + 1);
			}
		}
	}

	void processPragma(String pragmaText, int line) throws CheckException {
		if (!isAllowedPragma(pragmaText)) {
			createFinding("Pragma ``" + pragmaText + "`` should not be used", line);
		}
	}

	// Without a pattern, nothing is allowed. A name that matches is allowed only in whitelist
	// mode, and one that does not match is allowed only in blacklist mode. With the regex SHADOW.*
	// in blacklist mode, ##SHADOW is reported and ##NEEDED is not; whitelist mode reverses both.
	private boolean isAllowedPragma(String pragmaText) {
		// The regex sees the name without the leading ##, and matches() requires it to cover the
		// whole name.
		String pragmaName = StringUtils.stripPrefix(pragmaText, "##");
		if (selectedPragmasPattern == null) {
			return false;
		}
		if (selectedPragmasPattern.matcher(pragmaName).matches()) {
			return isWhitelist;
		}
		return !isWhitelist;
	}

}
