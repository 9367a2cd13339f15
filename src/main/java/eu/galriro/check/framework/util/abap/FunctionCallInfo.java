package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * A call of an ABAP function module ({@code CALL FUNCTION 'NAME' EXPORTING
 * p = v ...}): the function name and the tokens passed to its exporting
 * parameters.
 */
public class FunctionCallInfo {

	/** The name of the called function (without quotes). */
	private final String functionName;

	/** The tokens passed to the exporting parameters, by parameter name (lower case). */
	private final Map<String, IToken> exportingTokens;

	/** The tokens of the return codes given to the exceptions, by exception name (lower case). */
	private final Map<String, IToken> exceptionTokens;

	/** Constructor. */
	public FunctionCallInfo(String functionName, Map<String, IToken> exportingTokens,
			Map<String, IToken> exceptionTokens) {
		this.functionName = functionName;
		this.exportingTokens = exportingTokens;
		this.exceptionTokens = exceptionTokens;
	}

	/** Returns the name of the called function (without quotes). */
	public String getFunctionName() {
		return functionName;
	}

	/**
	 * Returns whether the call assigns a return code other than 0 to the
	 * exception (name case ignored), so that raising it sets {@code sy-subrc}.
	 */
	public boolean isSettingErrorCodeForException(String exceptionName) {
		IToken code = exceptionTokens.get(exceptionName.toLowerCase(Locale.ROOT));
		return code != null && !code.getText().equals("0");
	}

	/** Returns the token passed to the exporting parameter (name case ignored). */
	public Optional<IToken> getPassedExportingToken(String parameterName) {
		return Optional.ofNullable(exportingTokens.get(parameterName.toLowerCase(Locale.ROOT)));
	}
}
