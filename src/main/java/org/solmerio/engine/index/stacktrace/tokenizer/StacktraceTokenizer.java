package org.solmerio.engine.index.stacktrace.tokenizer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

/** The tokenizer used to create a list of tokens from a given stacktrace. */
public class StacktraceTokenizer {

	/** Delimiter used to split the token candidates from the stacktrace. */
	private static final String TOKEN_DELIMITER = "[\r\n]+";

	/**
	 * A set of {@link EStacktraceTokenType} entries, containing all valid
	 * {@link EStacktraceTokenType}s used to create tokens, while parsing the
	 * given stacktrace.
	 */
	private final EnumSet<EStacktraceTokenType> tokenTypes;

	/** The specific exception associated with {@link StacktraceTokenizer}. */
	public static class StacktraceTokenizerException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Creates new instance for {@link StacktraceTokenizerException}. */
		private StacktraceTokenizerException(String message) {
			super(message);
		}
	}

	/**
	 * Public constructor to create an instance of {@link StacktraceTokenizer}.
	 */
	public StacktraceTokenizer(EnumSet<EStacktraceTokenType> tokenTypes) {
		this.tokenTypes = tokenTypes;
	}

	/**
	 * Splits a given stacktrace with a regular expression into a list of
	 * {@link String} which are then considered token candidates.
	 */
	private static List<String> extractTokenCandidates(String input) {
		// Runs of CR and LF collapse into one split, so blank lines yield no candidate. Trimming
		// removes the leading tab before "at". A leading line break, however, still produces an
		// empty first candidate.
		return Pattern.compile(TOKEN_DELIMITER).splitAsStream(input).map(String::trim).collect(Collectors.toList());
	}

	/**
	 * Creates a list of {@link IStacktraceToken} by processing the given
	 * stacktrace.
	 */
	public List<IStacktraceToken> getTokens(String input) throws StacktraceTokenizerException {
		List<String> tokenCandidates = extractTokenCandidates(input);
		List<IStacktraceToken> tokens = new ArrayList<>();

		for (String tokenCandidate : tokenCandidates) {
			boolean matchFound = false;

			for (EStacktraceTokenType currentTokenType : tokenTypes) {
				// The pattern is recompiled for every line and type.
				Matcher matcher = Pattern.compile(currentTokenType.getRegularExpression()).matcher(tokenCandidate);

				if (matcher.matches()) {
					tokens.add(currentTokenType.getTokenCreationFunction().apply(matcher));

					matchFound = true;

					// We can break out of this loop since we found a match.
					break;
				}
			}

			// Any unrecognised line fails the whole trace; no partial token list is returned.
			if (!matchFound) {
				throw new StacktraceTokenizerException("No matching token type found for \"" + tokenCandidate + "\".");
			}
		}

		return tokens;
	}

}
