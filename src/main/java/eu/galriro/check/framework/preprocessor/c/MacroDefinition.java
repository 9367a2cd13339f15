package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.List;

/** The definition of a C preprocessor macro ({@code #define}). */
public final class MacroDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the macro. */
	public final String macroName;

	/** Whether the macro takes arguments ({@code #define F(x) ...}). */
	public final boolean isFunctionMacro;

	/** The names of the parameters (empty for object-like macros); a variadic macro's last is {@code __VA_ARGS__}. */
	public final List<String> parameterNames;

	/** Whether the macro is variadic ({@code ...} as last parameter). */
	public final boolean isVariadic;

	/** The tokens of the replacement list, without comments. */
	public final List<IToken> replacementList;

	/** Constructor. */
	public MacroDefinition(String macroName, boolean isFunctionMacro, List<String> parameterNames,
			boolean isVariadic, List<IToken> replacementList) {
		this.macroName = macroName;
		this.isFunctionMacro = isFunctionMacro;
		this.parameterNames = List.copyOf(parameterNames);
		this.isVariadic = isVariadic;
		this.replacementList = List.copyOf(replacementList);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(macroName);
		if (isFunctionMacro) {
			builder.append('(').append(String.join(", ", parameterNames)).append(')');
		}
		for (IToken token : replacementList) {
			builder.append(' ').append(token.getText());
		}
		return builder.toString();
	}
}
