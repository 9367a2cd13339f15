package org.solmerio.engine.controlflowgraph.heuristics.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityOrMatcher;

/**
 * Matches ABAP entities by a description of their statement and, optionally, a pattern at the start of
 * their own tokens. The description is compared (ignoring case) with the subtype (the lower-case first
 * keyword). A description of several words (e.g. <code>on change</code>) also matches entities whose
 * subtype is the first word and whose tokens start with all words; a description ending in
 * <code>block</code> (e.g. <code>select block</code>) matches the block form of the statement, which is
 * closed by its end keyword (e.g. <code>ENDSELECT</code>).
 */
public class AbapShallowEntityMatcher implements IShallowEntityMatcher {

	/** Matches statements that leave the processing block: RETURN, RAISE (of exceptions), LEAVE. */
	public static final IShallowEntityMatcher RETURN_MATCHER = new ShallowEntityOrMatcher(
			new AbapShallowEntityMatcher("return"),
			new AbapShallowEntityMatcher("raise",
					new TokenPattern().beginningOfStream().sequence(ETokenType.RAISE).notFollowedBy(ETokenType.EVENT)),
			new AbapShallowEntityMatcher("leave"));

	/** Matches the <code>WHEN OTHERS</code> branch of a CASE. */
	public static final IShallowEntityMatcher WHEN_OTHERS_MATCHER = entity -> "when".equalsIgnoreCase(entity.getSubtype())
			&& entity.ownStartTokens().size() > 1 && "others".equalsIgnoreCase(entity.ownStartTokens().get(1).getText());

	/**
	 * Matches statement blocks without specific rule: their statements run in order (used after all
	 * specific matchers).
	 */
	public static final IShallowEntityMatcher TRANSPARENT_ENTITIES = entity -> entity
			.getType() == EShallowEntityType.STATEMENT && entity.hasChildren();

	/** Subtypes of statements without effect on the control and data flow. */
	private static final Set<String> UNINTERESTING_SUBTYPES = Set.of("types", "method declaration", "macro",
			"section");

	/** Matches entities that take no part in the control flow: declarations of types and methods, macros. */
	public static final IShallowEntityMatcher UNINTERESTING_ENTITIES = entity -> entity
			.getType() == EShallowEntityType.META || entity.getType() == EShallowEntityType.TYPE
			|| UNINTERESTING_SUBTYPES.contains(entity.getSubtype());

	/** Matches single statements and data declarations (used after all other matchers). */
	public static final IShallowEntityMatcher SIMPLE_STATEMENT_MATCHER = entity -> (entity
			.getType() == EShallowEntityType.STATEMENT || entity.getType() == EShallowEntityType.ATTRIBUTE)
			&& !entity.hasChildren();

	/** The matched subtype. */
	private final String subtype;

	/** The pattern that must match at the start of the own tokens, or null. */
	private final TokenPattern pattern;

	/** Constructor. */
	public AbapShallowEntityMatcher(String subtype) {
		this(subtype, null);
	}

	/** Constructor. */
	public AbapShallowEntityMatcher(String subtype, TokenPattern pattern) {
		this.subtype = subtype;
		this.pattern = pattern;
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(ShallowEntity entity) {
		if (!matchesDescription(entity)) {
			return false;
		}
		if (pattern == null) {
			return true;
		}
		List<IToken> tokens = entity.ownStartTokens();
		return pattern.matchAtStartOf(tokens) != null;
	}

	/** Returns whether the entity matches the description of the statement. */
	private boolean matchesDescription(ShallowEntity entity) {
		if (subtype.equalsIgnoreCase(entity.getSubtype())) {
			return true;
		}
		String[] words = subtype.toLowerCase(Locale.ROOT).split(" ");
		if (words.length < 2 || !words[0].equalsIgnoreCase(entity.getSubtype())) {
			return false;
		}
		List<IToken> tokens = entity.includedTokens();
		if (words.length == 2 && words[1].equals("block")) {
			String endKeyword = "end" + words[0];
			return tokens.stream().anyMatch(token -> token.getText().equalsIgnoreCase(endKeyword));
		}
		if (tokens.size() < words.length) {
			return false;
		}
		for (int i = 0; i < words.length; i++) {
			if (!tokens.get(i).getText().equalsIgnoreCase(words[i])) {
				return false;
			}
		}
		return true;
	}
}
