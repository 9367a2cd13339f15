package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility Methods for Analysing Preprocessor Directives.
 * 
 */
public class PreprocessorDirectiveUtils {

	/**
	 * Regular expression to identify the command portion of a preprocessor
	 * directive
	 */
	private static final Pattern DIRECTIVE_PARSE_PATTERN = Pattern.compile("^\\s*#\\s*([a-zA-Z0-9]+)");

	/**
	 * Extracts the preprocessor directive command from a preprocessor token. The
	 * command is the identifier directly after the # symbol
	 * 
	 * @return the command (e.g., "#define") or an empty {@link Optional}, if the #
	 *         symbol is not followed by an identifier.
	 */
	public static Optional<String> getDirectiveCommand(IToken token) {
		Matcher matcher = DIRECTIVE_PARSE_PATTERN.matcher(token.getText());
		if (!matcher.find()) {
			return Optional.empty();
		}

		// The command is lowercased and prefixed with '#', so "# IFDEF" yields "#ifdef"; commands
		// in the sets above must be written in lowercase.
		return Optional.of('#' + matcher.group(1).toLowerCase());
	}
}
