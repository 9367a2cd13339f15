package com.melnevo.index.tracking.algorithm;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IStatementOracle;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.ILookahead;

/**
 * A statement oracle that takes the statement ends from the shallow parse of a token list: within the parsed tokens, a
 * statement ends at the last token of each run of tokens an entity owns (its start tokens, the tokens between its
 * children, its end tokens), if that token is a delimiter or an end token of the base oracle. Other parsed tokens
 * (e.g. the semicolons in the head of a for loop) do not end a statement. For tokens outside the parse the base
 * oracle decides.
 */
/* package */ class ShallowParserStatementOracle implements IStatementOracle {

	/** The tokens that are the last of a run of tokens owned by an entity (by identity). */
	private final Set<IToken> runEndTokens = Collections.newSetFromMap(new IdentityHashMap<>());

	/** All tokens owned by some entity (by identity). */
	private final Set<IToken> parsedTokens = Collections.newSetFromMap(new IdentityHashMap<>());

	/** The oracle of the language, deciding for tokens outside the parse. */
	private final IStatementOracle baseOracle;

	/** Constructor with the top-level entities of the parse of the token list. */
	/* package */ ShallowParserStatementOracle(List<ShallowEntity> entities, IStatementOracle baseOracle) {
		this.baseOracle = baseOracle;
		Deque<ShallowEntity> toVisit = new ArrayDeque<>(entities);
		while (!toVisit.isEmpty()) {
			ShallowEntity entity = toVisit.pop();
			for (List<IToken> run : entity.ownTokens()) {
				parsedTokens.addAll(run);
				runEndTokens.add(run.get(run.size() - 1));
			}
			toVisit.addAll(entity.getChildren());
		}
	}

	/** {@inheritDoc} */
	@Override
	public <X extends Exception> boolean isEndOfStatementToken(ETokenType tokenType, ILookahead<IToken, X> lookahead)
			throws X {
		IToken token = lookahead.lookahead(0);
		if (token == null || !parsedTokens.contains(token)) {
			return baseOracle.isEndOfStatementToken(tokenType, lookahead);
		}
		if (!runEndTokens.contains(token)) {
			return false;
		}
		return tokenType.getTokenClass() == ETokenType.ETokenClass.DELIMITER
				|| baseOracle.isEndOfStatementToken(tokenType, lookahead);
	}
}
