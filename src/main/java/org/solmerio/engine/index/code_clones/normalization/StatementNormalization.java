package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IStatementOracle;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.code_clones.core.StatementUnit;
import org.solmerio.engine.index.code_clones.core.TokenUnit;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ILookahead;
import org.solmerio.lib.commons.collections.IdManager;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;

/**
 * Class to normalize the input source code on a statement basis.
 * 
 */
public class StatementNormalization {

	/** The tokens of the element */
	private final List<IToken> tokens;

	/** The parse tree of the element */
	private final List<ShallowEntity> parseTree;

	/**
	 * The units we extracted so far from this element with normal normalization.
	 */
	private final List<Unit> units = new ArrayList<>();

	/**
	 * The units we extracted so far from this element with conservative
	 * normalization (used for the case disambiguation).
	 */
	private final List<Unit> conservativeUnits = new ArrayList<>();

	/** Oracle used to find statements. */
	private final IStatementOracle statementOracle;

	/** The ID manager for the current statement */
	private final IdManager<String> idManager = new IdManager<>();

	/**
	 * Language specific code unit UID of the element being normalized.
	 */
	private final String elementUniformPath;

	/**
	 * Index of the current token. This field essentially controls the state of the
	 * normalization. Token normalizers can skip tokens through the count they
	 * return, which is added to this number.
	 */
	private int tokenIndex;

	/**
	 * A {@link ILookahead} instance to be passed to the statement oracle so it can
	 * read ahead in the token stream relative to {@link #tokenIndex}. We create
	 * this instance once for reuse.
	 */
	private final ILookahead<IToken, NeverThrownRuntimeException> tokenLookahead = new ILookahead<IToken, NeverThrownRuntimeException>() {
		@Override
		public IToken lookahead(int lookahead) throws NeverThrownRuntimeException {
			// Past the end this returns null instead of throwing, so the oracle can detect the end
			// of the stream. It reads tokenIndex at call time, so offsets are always relative to
			// the current token.
			if (lookahead + tokenIndex >= tokens.size()) {
				return null;
			}
			return tokens.get(lookahead + tokenIndex);
		}
	};

	/**
	 * Stores all the TokenUnits belonging to the current statement
	 */
	private final List<TokenUnit> currentStatement = new ArrayList<>();

	/**
	 * Stores all the TokenUnits belonging to the current statement, but with the
	 * conservative normalization (used for case disambiguation).
	 */
	private final List<TokenUnit> currentConservativeStatement = new ArrayList<>();

	/**
	 * For each statement found in this element we create a unique number (starting
	 * at 0 and incrementing with every statement).
	 */
	private int statementIndexInElement = 0;

	/** Predicate for the check if a statement is included. */
	private final Predicate<List<TokenUnit>> statementPredicate;

	/** Function for finding the start index. */
	private final Function<List<IToken>, Integer> startIndexFinder;

	/**
	 * Method names, for which the conservative variant is called.
	 */
	private final Set<String> methodNamesForConservativeNormalization;

	/** The token normalizer which will be used */
	private final ITokenNormalizer tokenNormalizer;

	/**
	 * A token reporter used to construct the {@link TokenUnit}s for normalized
	 * tokens.
	 */
	private final ITokenReporter tokenReporter = new ITokenReporter() {

		@Override
		public void report(String content) {
			// Without separate conservative content, the same unit instance goes into both
			// statements.
			TokenUnit tokenUnit = buildTokenUnit(content, 0);
			currentStatement.add(tokenUnit);
			currentConservativeStatement.add(tokenUnit);
		}

		/** Creates the token unit, which will be stored */
		private TokenUnit buildTokenUnit(String content, int lookahead) {
			IToken token = tokens.get(tokenIndex + lookahead);
			return new TokenUnit(content, token.getText(), token.getOffset(), token.getEndOffset(),
					elementUniformPath, token.getType(), tokenIndex);
		}

		@Override
		public void report(String content, String conservativeContent) {
			currentStatement.add(buildTokenUnit(content, 0));
			currentConservativeStatement.add(buildTokenUnit(conservativeContent, 0));
		}

		@Override
		public void skippedTokensForConservative(int lookahead) {
			// Adds the tokens from the current one up to, but excluding, tokenIndex + lookahead to
			// the conservative statement only. They keep their original text, lowercased for
			// case-insensitive languages.
			for (int index = 0; index < lookahead; index++) {
				IToken token = tokens.get(tokenIndex + index);
				String tokenContent = token.getText();
				if (!token.getLanguage().isCaseSensitive()) {
					tokenContent = tokenContent.toLowerCase();
				}
				currentConservativeStatement.add(buildTokenUnit(tokenContent, index));
			}
		}
	};

	/**
	 * Creates a statement normalization for the given tokens and parse tree.
	 */
	public StatementNormalization(List<IToken> tokens, List<ShallowEntity> parseTree) {
		// Language, oracle, normalizer and origin id all come from the first token. The list must
		// hold at least one token and is treated as one element of one language.
		CCSMAssert.isFalse(tokens.isEmpty(), "Must provide non-empty tokens list!");

		this.tokens = tokens;
		this.parseTree = parseTree;
		IToken token = tokens.get(0);
		ELanguage language = token.getLanguage();
		this.statementOracle = language.getStatementOracle();
		this.elementUniformPath = token.getOriginId();
		this.tokenNormalizer = StatementNormalizationConfiguration.getTokenNormalization(language);
		this.statementPredicate = StatementNormalizationConfiguration.getStatementPredicate(language);
		this.startIndexFinder = StatementNormalizationConfiguration.getStartIndexFinder(language);
		this.methodNamesForConservativeNormalization = StatementNormalizationConfiguration
				.getMethodNamesForConservativeNormalization(language);
	}

	/**
	 * This method iterates over all tokens of the element and extracts all the
	 * statements, skipping the first couple of tokens for some languages.
	 *
	 * @return The list of the statement units found in the current element, after
	 *         repetition removal.
	 */
	public List<Unit> normalize() {
		// May return tokens.size(), in which case no token is normalized.
		tokenIndex = startIndexFinder.apply(tokens);
		while (tokenIndex < tokens.size()) {
			IToken token = tokens.get(tokenIndex);
			// The terminator token itself is never added to a statement; it only closes the
			// current one. The ID manager is reset so ids assigned in one statement do not carry
			// into the next.
			if (statementOracle.isEndOfStatementToken(token.getType(), tokenLookahead)) {
				addStatementIfIncluded();
				currentStatement.clear();
				currentConservativeStatement.clear();
				idManager.clear();
			} else {
				// The normalizer returns how many tokens it consumed beyond the current one.
				// Together with the increment below, a return of 0 advances by exactly one token,
				// and a return of 2 skips two extra tokens.
				tokenIndex += normalizeCurrentToken();
			}
			tokenIndex++;
		}
		// Flushes a trailing statement that has no terminator token. If the start index was
		// already at or past the end, this sees an empty statement and adds nothing.
		addStatementIfIncluded();

		// Runs on the full, still parallel unit lists before repetitions are removed.
		RepetitionNormalizationAdjuster.normalizeRepetitionsConservative(units, conservativeUnits, parseTree,
				methodNamesForConservativeNormalization);

		return RepetitionRemover.removeRepetitions(units);
	}

	/** Adds the current statement */
	private void addStatementIfIncluded() {
		if (!isCurrentStatementIncluded()) {
			return;
		}
		// Both lists get a unit with the same statement index, so units and conservativeUnits stay
		// the same length and aligned by position. Inclusion is decided on the normal variant
		// only. This must run before the token lists are cleared.
		units.add(new StatementUnit(currentStatement, elementUniformPath, true, statementIndexInElement));
		conservativeUnits
				.add(new StatementUnit(currentConservativeStatement, elementUniformPath, true, statementIndexInElement));
		statementIndexInElement++;
	}

	/**
	 * Normalizes the current token and adds it to the current statement. May skip
	 * tokens, so the return value indicates how much the token index should be
	 * advanced relative to {@link #tokenIndex}.
	 */
	private int normalizeCurrentToken() {
		return tokenNormalizer.normalize(tokens, tokenIndex, idManager, tokenReporter);
	}

	/** Checks if the current statement is included with the given predicates. */
	private boolean isCurrentStatementIncluded() {
		// The emptiness check must come first because some language predicates read the first
		// token without a size check.
		return !currentStatement.isEmpty() && statementPredicate.test(currentStatement);
	}

}
