package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A pattern over token lists, built as a sequence of parts, similar to a
 * regular expression. Parts are given as token types, token classes, token
 * matchers, sets of token types (one token of one of the types), nested
 * patterns or other {@link TokenPatternBase}s. Each builder call appends one
 * part; {@link #group(int)} makes the part appended last a group whose
 * matched tokens can be read from the {@link TokenPatternMatch} (a group on a
 * repeated part records each repetition). Matching backtracks: repetitions
 * and options are greedy, alternatives are tried in order.
 */
public class TokenPattern extends TokenPatternBase {

	/** A part of the pattern with its group index (-1 for none). */
	private static final class Part {

		/** The matcher of the part. */
		private final TokenPatternBase matcher;

		/** The group index, -1 for none. */
		private int group = -1;

		/** Constructor. */
		private Part(TokenPatternBase matcher) {
			this.matcher = matcher;
		}
	}

	/** The parts. */
	private final List<Part> parts = new ArrayList<>();

	/** Appends parts that must match one after the other. */
	public TokenPattern sequence(Object... elements) {
		return append(toSequence(elements));
	}

	/** Appends a part that matches one of the given alternatives (tried in order). */
	public TokenPattern alternative(Object... alternatives) {
		List<TokenPatternBase> options = new ArrayList<>();
		for (Object alternative : alternatives) {
			options.add(toMatcher(alternative));
		}
		return append(new Alternative(options));
	}

	/** Appends a part that matches the given sequence or nothing. */
	public TokenPattern optional(Object... elements) {
		return append(new Repeated(toSequence(elements), 0, 1));
	}

	/** Appends a part that matches the given sequence any number of times. */
	public TokenPattern repeated(Object... elements) {
		return append(new Repeated(toSequence(elements), 0, Integer.MAX_VALUE));
	}

	/** Appends a part that matches the given sequence at least once. */
	public TokenPattern repeatedAtLeastOnce(Object... elements) {
		return append(new Repeated(toSequence(elements), 1, Integer.MAX_VALUE));
	}

	/** Appends a part that skips any tokens up to and including a match of the given sequence. */
	public TokenPattern skipTo(Object... elements) {
		return append(new SkipTo(toSequence(elements)));
	}

	/**
	 * Appends a part that matches an opening token and everything up to the
	 * matching closing token (inclusive); nested pairs are skipped. If optional,
	 * the part also matches nothing when no opening token is present.
	 */
	public TokenPattern skipNested(ETokenType open, ETokenType close, boolean optional) {
		return append(new SkipNested(open, close, optional));
	}

	/** Appends a part that matches one token whose text contains a match of the regular expression. */
	public TokenPattern regex(String regex) {
		return append(new RegexPattern(regex));
	}

	/** Appends a part that matches only at the start of the tokens. */
	public TokenPattern beginningOfStream() {
		return append(new Assertion(true));
	}

	/** Appends a part that matches only at the end of the tokens. */
	public TokenPattern endOfStream() {
		return append(new Assertion(false));
	}

	/** Appends a part that matches (without consuming) if the given sequence does not follow. */
	public TokenPattern notFollowedBy(Object... elements) {
		return append(new NotFollowedBy(toSequence(elements)));
	}

	/** Appends a part that matches (without consuming) if the given sequence does not directly precede. */
	public TokenPattern notPrecededBy(Object... elements) {
		return append(new NotPrecededBy(toSequence(elements)));
	}

	/** Returns a part that matches one token with exactly the given text. */
	public static SingleTokenPatternBase text(String text) {
		return new SingleTokenPatternBase() {
			@Override
			protected boolean matchesToken(IToken token) {
				return token.getText().equals(text);
			}

			@Override
			public String toString() {
				return "'" + text + "'";
			}
		};
	}

	/** Makes the part appended last the group with the given index. */
	public TokenPattern group(int groupIndex) {
		Part last = parts.get(parts.size() - 1);
		if (last.matcher instanceof Repeated repeated) {
			repeated.group = groupIndex;
		} else {
			last.group = groupIndex;
		}
		return this;
	}

	/** Returns the match starting at the first token, or null. */
	public TokenPatternMatch matchAtStartOf(List<IToken> tokens) {
		return matchAt(tokens, 0);
	}

	/** Returns the first match (by start position), or null. */
	public TokenPatternMatch findFirstMatch(List<IToken> tokens) {
		for (int start = 0; start <= tokens.size(); start++) {
			TokenPatternMatch match = matchAt(tokens, start);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/** Returns whether the pattern matches anywhere in the tokens. */
	public boolean matchesAnywhere(List<IToken> tokens) {
		return findFirstMatch(tokens) != null;
	}

	/** Returns the matches at all start positions (they may overlap). */
	public List<TokenPatternMatch> findAll(List<IToken> tokens) {
		List<TokenPatternMatch> result = new ArrayList<>();
		for (int start = 0; start < tokens.size(); start++) {
			TokenPatternMatch match = matchAt(tokens, start);
			if (match != null) {
				result.add(match);
			}
		}
		return result;
	}

	/** Returns the matches found from left to right, each starting after the previous one. */
	public List<TokenPatternMatch> findNonOverlappingMatches(List<IToken> tokens) {
		List<TokenPatternMatch> result = new ArrayList<>();
		int start = 0;
		while (start < tokens.size()) {
			TokenPatternMatch match = matchAt(tokens, start);
			if (match == null) {
				start++;
			} else {
				result.add(match);
				start = Math.max(start + 1, match.getEndIndex());
			}
		}
		return result;
	}

	/** Returns the match starting at the given index, or null. */
	private TokenPatternMatch matchAt(List<IToken> tokens, int start) {
		TokenPatternMatch[] result = new TokenPatternMatch[1];
		match(tokens, start, null, (end, groups) -> {
			TokenPatternMatch match = new TokenPatternMatch(tokens, start, end);
			List<GroupRecord> records = new ArrayList<>();
			for (GroupRecord record = groups; record != null; record = record.previous()) {
				records.add(0, record);
			}
			for (GroupRecord record : records) {
				match.addGroupMatch(record.group(), record.start(), record.end());
			}
			result[0] = match;
			return true;
		});
		return result[0];
	}

	/** {@inheritDoc} */
	@Override
	/* package */ boolean match(List<IToken> tokens, int position, GroupRecord groups, IContinuation continuation) {
		return matchParts(0, tokens, position, groups, continuation);
	}

	/** Matches the parts from the given index on. */
	private boolean matchParts(int index, List<IToken> tokens, int position, GroupRecord groups,
			IContinuation continuation) {
		if (index >= parts.size()) {
			return continuation.proceed(position, groups);
		}
		Part part = parts.get(index);
		return part.matcher.match(tokens, position, groups, (end, newGroups) -> {
			GroupRecord recorded = newGroups;
			if (part.group >= 0) {
				recorded = new GroupRecord(part.group, position, end, newGroups);
			}
			return matchParts(index + 1, tokens, end, recorded, continuation);
		});
	}

	/** {@inheritDoc} */
	@Override
	protected TokenPatternMatch matchesLocally(TokenStream stream) {
		TokenPatternMatch match = matchAt(stream.getTokens(), stream.getPosition());
		if (match != null) {
			while (stream.getPosition() < match.getEndIndex()) {
				stream.next();
			}
		}
		return match;
	}

	/** Appends a part. */
	private TokenPattern append(TokenPatternBase matcher) {
		parts.add(new Part(matcher));
		return this;
	}

	/** Returns a matcher for the given elements in sequence. */
	private static TokenPatternBase toSequence(Object... elements) {
		if (elements.length == 1) {
			return toMatcher(elements[0]);
		}
		TokenPattern sequence = new TokenPattern();
		for (Object element : elements) {
			sequence.append(toMatcher(element));
		}
		return sequence;
	}

	/** Returns the matcher for an element. */
	private static TokenPatternBase toMatcher(Object element) {
		if (element instanceof TokenPatternBase matcher) {
			return matcher;
		}
		if (element instanceof ITokenMatcher tokenMatcher) {
			return new SingleTokenPatternBase() {
				@Override
				protected boolean matchesToken(IToken token) {
					return tokenMatcher.matches(token);
				}
			};
		}
		if (element instanceof Collection<?> types) {
			return new SingleTokenPatternBase() {
				@Override
				protected boolean matchesToken(IToken token) {
					return types.contains(token.getType());
				}
			};
		}
		throw new IllegalArgumentException("Unsupported pattern element: " + element);
	}

	/** Base class of the parts that match through {@link #match(List, int, GroupRecord, IContinuation)} only. */
	private abstract static class MatchOverridingPatternBase extends TokenPatternBase {

		/** {@inheritDoc} */
		@Override
		abstract boolean match(List<IToken> tokens, int position, GroupRecord groups, IContinuation continuation);

		/** {@inheritDoc} */
		@Override
		protected TokenPatternMatch matchesLocally(TokenStream stream) {
			throw new AssertionError("Matched by match()");
		}
	}

	/** Matches one of several alternatives. */
	private static final class Alternative extends MatchOverridingPatternBase {

		/** The alternatives. */
		private final List<TokenPatternBase> options;

		/** Constructor. */
		private Alternative(List<TokenPatternBase> options) {
			this.options = options;
		}

		/** {@inheritDoc} */
		@Override
		boolean match(List<IToken> tokens, int position, GroupRecord groups, IContinuation continuation) {
			for (TokenPatternBase option : options) {
				if (option.match(tokens, position, groups, continuation)) {
					return true;
				}
			}
			return false;
		}
	}

	/** Matches a part repeatedly (greedy); a group records each repetition. */
	private static final class Repeated extends MatchOverridingPatternBase {

		/** The repeated part. */
		private final TokenPatternBase inner;

		/** The minimal number of repetitions. */
		private final int min;

		/** The maximal number of repetitions. */
		private final int max;

		/** The group recording each repetition, -1 for none. */
		private int group = -1;

		/** Constructor. */
		private Repeated(TokenPatternBase inner, int min, int max) {
			this.inner = inner;
			this.min = min;
			this.max = max;
		}

		/** {@inheritDoc} */
		@Override
		boolean match(List<IToken> tokens, int position, GroupRecord groups, IContinuation continuation) {
			return matchFrom(0, tokens, position, groups, continuation);
		}

		/** Matches further repetitions after the given count. */
		private boolean matchFrom(int count, List<IToken> tokens, int position, GroupRecord groups,
				IContinuation continuation) {
			if (count < max) {
				boolean matched = inner.match(tokens, position, groups, (end, newGroups) -> {
					if (end == position) {
						// no progress: stop repeating
						return false;
					}
					GroupRecord recorded = group >= 0 ? new GroupRecord(group, position, end, newGroups) : newGroups;
					return matchFrom(count + 1, tokens, end, recorded, continuation);
				});
				if (matched) {
					return true;
				}
			}
			return count >= min && continuation.proceed(position, groups);
		}
	}

	/** Skips tokens up to and including a match of a part (the first one found). */
	private static final class SkipTo extends MatchOverridingPatternBase {

		/** The part to skip to. */
		private final TokenPatternBase target;

		/** Constructor. */
		private SkipTo(TokenPatternBase target) {
			this.target = target;
		}

		/** {@inheritDoc} */
		@Override
		boolean match(List<IToken> tokens, int position, GroupRecord groups, IContinuation continuation) {
			for (int start = position; start < tokens.size(); start++) {
				if (target.match(tokens, start, groups, continuation)) {
					return true;
				}
			}
			return false;
		}
	}

	/** Matches an opening token up to the matching closing token. */
	private static final class SkipNested extends MatchOverridingPatternBase {

		/** The opening type. */
		private final ETokenType open;

		/** The closing type. */
		private final ETokenType close;

		/** Whether the part may also match nothing. */
		private final boolean optional;

		/** Constructor. */
		private SkipNested(ETokenType open, ETokenType close, boolean optional) {
			this.open = open;
			this.close = close;
			this.optional = optional;
		}

		/** {@inheritDoc} */
		@Override
		boolean match(List<IToken> tokens, int position, GroupRecord groups, IContinuation continuation) {
			if (position < tokens.size() && tokens.get(position).getType() == open) {
				int depth = 1;
				for (int i = position + 1; i < tokens.size(); i++) {
					ETokenType type = tokens.get(i).getType();
					if (type == close) {
						depth--;
						if (depth == 0) {
							if (continuation.proceed(i + 1, groups)) {
								return true;
							}
							break;
						}
					} else if (type == open) {
						depth++;
					}
				}
			}
			return optional && continuation.proceed(position, groups);
		}
	}

	/** Matches nothing, at the start or the end of the tokens only. */
	private static final class Assertion extends MatchOverridingPatternBase {

		/** Whether this asserts the start (else the end). */
		private final boolean start;

		/** Constructor. */
		private Assertion(boolean start) {
			this.start = start;
		}

		/** {@inheritDoc} */
		@Override
		boolean match(List<IToken> tokens, int position, GroupRecord groups, IContinuation continuation) {
			boolean holds = start ? position == 0 : position >= tokens.size();
			return holds && continuation.proceed(position, groups);
		}
	}

	/** Matches nothing if a part does not match at the position. */
	private static final class NotFollowedBy extends MatchOverridingPatternBase {

		/** The part that must not follow. */
		private final TokenPatternBase excluded;

		/** Constructor. */
		private NotFollowedBy(TokenPatternBase excluded) {
			this.excluded = excluded;
		}

		/** {@inheritDoc} */
		@Override
		boolean match(List<IToken> tokens, int position, GroupRecord groups, IContinuation continuation) {
			if (excluded.match(tokens, position, null, (end, newGroups) -> true)) {
				return false;
			}
			return continuation.proceed(position, groups);
		}
	}

	/** Matches nothing if a part does not end directly before the position. */
	private static final class NotPrecededBy extends MatchOverridingPatternBase {

		/** The part that must not precede. */
		private final TokenPatternBase excluded;

		/** Constructor. */
		private NotPrecededBy(TokenPatternBase excluded) {
			this.excluded = excluded;
		}

		/** {@inheritDoc} */
		@Override
		boolean match(List<IToken> tokens, int position, GroupRecord groups, IContinuation continuation) {
			// the excluded part is short (usually one token), so only a few start positions are tried
			for (int start = position - 1; start >= Math.max(0, position - 8); start--) {
				if (excluded.match(tokens, start, null, (end, newGroups) -> end == position)) {
					return false;
				}
			}
			return continuation.proceed(position, groups);
		}
	}
}
