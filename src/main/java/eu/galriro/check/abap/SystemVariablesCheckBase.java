package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check that can find usage of specific system variables (SY-...).
 */
public abstract class SystemVariablesCheckBase extends CheckImplementationBase {

	/** Tokens which are considered as control statements within ABAP */
	private static final EnumSet<ETokenType> CONTROL_STATEMENT_TOKENS = EnumSet.of(ETokenType.IF, ETokenType.ELSEIF,
			ETokenType.CASE, ETokenType.WHEN, ETokenType.WHILE);

	/** Tokens which may start type declarations in ABAP */
	private static final EnumSet<ETokenType> TYPE_DECLARATION_TOKENS = EnumSet.of(ETokenType.TYPE, ETokenType.LIKE);

	/** Pattern for detecting SY-variables */
	protected Pattern tokenTextPattern = Pattern.compile("(?i)sy-[a-z]{2,5}");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// This must run before the loop because hasSystemVariableName reads tokenTextPattern. A
		// blank option keeps the default pattern, which accepts any sy- field of 2 to 5 letters.
		buildTokenTextPattern();
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		for (int i = 0; i < tokens.size(); ++i) {
			if (isSystemVariable(tokens, i)) {
				performSystemVariableCheck(tokens, i);
			}
		}
	}

	/**
	 * Builds the regex which matches tokens based on the configured fields to check.
	 */
	protected void buildTokenTextPattern() {
		String fieldsToCheck = getFieldsToCheck().trim();
		if (!StringUtils.isEmpty(fieldsToCheck)) {
			// The sy- prefix is stripped case-insensitively, so entries may be given with or
			// without it. For example, "UNAME, SYSID" becomes "UNAME|SYSID" and the pattern
			// becomes (?i)sy-(UNAME|SYSID). The names go into the regex unquoted.
			String patternForFieldsToCheck = fieldsToCheck.replaceAll("(?i)sy-", "").replaceAll("\\s*,\\s*|\\s+", "|");
			tokenTextPattern = Pattern.compile("(?i)sy-(" + patternForFieldsToCheck + ")");
		}
	}

	/**
	 * Returns the fields to check, as configured by the check option.
	 */
	protected abstract String getFieldsToCheck();

	/**
	 * Performs the check for the system variable, found at index
	 */
	protected abstract void performSystemVariableCheck(List<IToken> tokens, int index) throws CheckException;

	/**
	 * Method which determines whether a found token is a SY variable, which has been searched.
	 */
	private boolean isSystemVariable(List<IToken> tokens, int index) {
		if (!hasSystemVariableName(tokens.get(index))) {
			return false;
		}

		// The first token has no predecessor that could be TYPE or LIKE.
		if (index == 0) {
			// This token cannot follow a type keyword
			return true;
		}

		// We have found an SY variable; check whether it is located in a declaration statement
		// In declarations, the SY token would be preceded by TYPE or LIKE
		return !TYPE_DECLARATION_TOKENS.contains(tokens.get(index - 1).getType());
	}

	/**
	 * Method which determines whether a tokens value is "SY-..." and returns this information as boolean value.
	 */
	private boolean hasSystemVariableName(IToken token) {
		// Only identifier tokens are considered. matches() needs the full text, so sy-unamex does
		// not match UNAME.
		if (!token.getType().isIdentifier()) {
			return false;
		}
		return tokenTextPattern.matcher(token.getText()).matches();
	}

	/**
	 * Method which determines whether a statement occurrence is part of a control statement.
	 */
	protected boolean isInControlStatement(List<IToken> tokens, int index) {
		// The search walks backwards only to the previous DOT, so only keywords of the current
		// statement count.
		for (int tokenIndex = index - 1; tokenIndex >= 0; tokenIndex--) {
			ETokenType tokenType = tokens.get(tokenIndex).getType();

			if (tokenType == ETokenType.DOT) {
				// Reached the end of the statement
				return false;
			}

			if (CONTROL_STATEMENT_TOKENS.contains(tokenType)) {
				return true;
			}
		}
		// Reached file start; still no control statement detected
		return false;
	}
}
