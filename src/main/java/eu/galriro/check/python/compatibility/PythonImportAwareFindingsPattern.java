package eu.galriro.check.python.compatibility;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.RegexPattern;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A pattern of findings that are only relevant if a certain import is not present.<br>
 * {@link #pattern} can be used describe a certain python structure that is relevant<br>
 * for a finding.<br>
 * -<br>
 * Example:<br>
 * <pre>
 * Python 2.X supports {@code print x } print statements, while python >3 expects
 * a function call like {@code print(x)}. {@code print } can, however, be forced in
 * python 2.6+ by importing {@code print_function}. We can define a TokenPattern
 * for the occurrence of {@code print} followed by an expression. For this pattern
 * we can define: <br>
 * {@link #pattern} = {@code new TokenPattern().sequence(ETokenType.PRINT)}<br>
 * {@link #importStatement} = {@code __future__.print_function}<br>
 * {@link #getFindingsMessage} = {@code tokens -> "print is a function in PY3"}
 * </pre> 
 */
public class PythonImportAwareFindingsPattern {

	/** The pattern to search for findings. The tokens of group 0 are marked as finding. */
	private final TokenPattern pattern;
	/** The import that is required to suppress the findings. */
	private final String importStatement;
	/**
	 * Builds the finding message from the matched tokens of group 0.
	 */
	private final Function<List<IToken>, String> getFindingsMessage;

	/**
	 * @see PythonImportAwareFindingsPattern#PythonImportAwareFindingsPattern(TokenPattern, String, Function)
	 */
	public PythonImportAwareFindingsPattern(TokenPattern pattern, String importStatement, String findingsMessage) {
		// The tokens are ignored, so every finding of this pattern gets the same message.
		this(pattern, importStatement, token -> findingsMessage);
	}
	
	/**
	 * Creates a {@link PythonImportAwareFindingsPattern} that triggers a finding only for tokens that match the given regex.
	 * @see PythonImportAwareFindingsPattern#PythonImportAwareFindingsPattern(TokenPattern, String, Function)
	 */
	public PythonImportAwareFindingsPattern(String tokenText, String importStatement, String findingsMessage) {
		// The text is used as a regex and anchored, so regex metacharacters in it take effect and
		// only whole-token matches count.
		this(new TokenPattern()
				.sequence(new RegexPattern("^" + tokenText + "$")).group(0),
				importStatement, 
				findingsMessage);
	}

	/**
	 * @param pattern
	 *            The pattern to find the findings for this pattern. The tokens to be marked as finding are expected to
	 *            be grouped by group 0.
	 * @param importStatement
	 *            The import statement that is required to suppress the findings.
	 */
	public PythonImportAwareFindingsPattern(TokenPattern pattern, String importStatement,
			Function<List<IToken>, String> getFindingsMessage) {
		this.pattern = pattern;
		this.importStatement = importStatement;
		this.getFindingsMessage = getFindingsMessage;
	}

	/**
	 * @return a List of {@link TokenPatternMatch} matches to the internal pattern in this {@link PythonImportAwareFindingsPattern}
	 * that occur in the given tokens, or an empty list if the importStatement is present in the given imports.
	 */
	public List<TokenPatternMatch> getMatches(List<IToken> tokens, UnmodifiableSet<String> imports) {
		// Compared by exact string against the dotted names from the import extractor, so the name
		// must be written in that form, for example "__future__.print_function".
		if (imports.contains(importStatement)) {
			return Collections.emptyList();
		}

		// Matches are searched anywhere in the tokens, not only at the start.
		return pattern.findAll(tokens);
	}

	/**
	 * @return The finding message for the given matched tokens.
	 */
	public String getFindingsMessage(List<IToken> tokens) {
		return getFindingsMessage.apply(tokens);
	}
}
