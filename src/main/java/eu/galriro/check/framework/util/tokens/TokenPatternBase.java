package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Base class of the parts of a {@link TokenPattern}. A part matches the
 * tokens starting at a position; a part may match in several ways (e.g.
 * optional parts), which the matcher tries one after the other. Subclasses
 * that match in one way only implement {@link #matchesLocally(TokenStream)}.
 */
public abstract class TokenPatternBase {

	/** Continues matching after a part matched, up to the given position with the given groups. */
	/* package */ interface IContinuation {

		/** Returns whether the rest of the pattern matched. */
		boolean proceed(int position, GroupRecord groups);
	}

	/** An immutable list of group matches recorded along one way of matching. */
	/* package */ record GroupRecord(int group, int start, int end, GroupRecord previous) {
	}

	/**
	 * Matches the part at the position and calls the continuation for each way
	 * it matches, until one continuation succeeds. Returns whether one did.
	 */
	/* package */ boolean match(List<IToken> tokens, int position, GroupRecord groups, IContinuation continuation) {
		TokenStream stream = new TokenStream(tokens, position);
		TokenPatternMatch match = matchesLocally(stream);
		return match != null && continuation.proceed(stream.getPosition(), groups);
	}

	/**
	 * Matches the part at the stream's position, consuming the matched tokens.
	 * Returns the match (see {@link #createMatch(TokenStream)}) or null.
	 */
	protected abstract TokenPatternMatch matchesLocally(TokenStream stream);

	/** Creates a match from the stream's start to its current position. */
	protected TokenPatternMatch createMatch(TokenStream stream) {
		return new TokenPatternMatch(stream.getTokens(), stream.getStart(), stream.getPosition());
	}
}
