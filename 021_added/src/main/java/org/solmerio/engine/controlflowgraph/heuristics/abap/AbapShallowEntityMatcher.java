package org.solmerio.engine.controlflowgraph.heuristics.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityOrMatcher;

/**
 * Matches ABAP entities by their subtype (the lower-case first keyword, compared ignoring case) and,
 * optionally, a pattern at the start of their own tokens.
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
		if (!subtype.equalsIgnoreCase(entity.getSubtype())) {
			return false;
		}
		if (pattern == null) {
			return true;
		}
		List<IToken> tokens = entity.ownStartTokens();
		return pattern.matchAtStartOf(tokens) != null;
	}
}
