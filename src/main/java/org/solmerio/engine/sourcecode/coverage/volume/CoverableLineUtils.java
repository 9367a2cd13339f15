/*
 * Collects the line numbers of shallow entities' tokens into a set, choosing per entity which
 * tokens count. A C++ constructor with a colon contributes only the tokens after it, a leaf entity
 * contributes all its tokens, and a parent contributes its own start and/or end tokens. addLines
 * turns the chosen tokens into line numbers, skipping braces and empty text.
 */
package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/** Utils to compute lines coverable by tests from shallow entities. */
public class CoverableLineUtils {

	/**
	 * Start and end tokens are both added only when each list has at least four tokens.
	 */
	private static final int LINE_INCLUSION_THRESHOLD = 3;

	private static final Set<ETokenType> EXCLUDED_TOKEN_TYPES = EnumSet.of(ETokenType.LBRACE, ETokenType.RBRACE);

	/** Returns a set of coverable lines from the given collection of shallowentities. */
	public static Set<Integer> determineLinesFromEntities(ELanguage language,
			Collection<ShallowEntity> entities) {
		Set<Integer> lines = new HashSet<>();

		for (ShallowEntity entity : entities) {

			if (ShallowParsingUtils.isCppConstructor(language, entity)) {
				List<IToken> tokens = entity.ownStartTokens();
				int colonIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.COLON);

				if (colonIndex != -1) {
					// Only the tokens after the first colon count, so the constructor's signature
					// adds no lines.
					addLines(tokens.subList(colonIndex + 1, tokens.size()), lines);
					continue;
				}
			}

			if (entity.getChildren().isEmpty()) {
				addLines(entity.includedTokens(), lines);
				continue;
			}

			List<IToken> startTokens = entity.ownStartTokens();
			List<IToken> endTokens = entity.ownEndTokens();

			if (startTokens.size() > LINE_INCLUSION_THRESHOLD && endTokens.size() > LINE_INCLUSION_THRESHOLD) {
				addLines(startTokens, lines);
				addLines(endTokens, lines);
			} else if (startTokens.size() < endTokens.size() && !isEndKeyword(endTokens)) {
				addLines(endTokens, lines);
			} else {
				addLines(startTokens, lines);
			}
		}

		return lines;
	}

	/** Returns true if the first end token starts with "end" */
	private static boolean isEndKeyword(List<IToken> endTokens) {
		// Lowercasing lets both "END" and "end" match.
		return endTokens.get(0).getText().toLowerCase().startsWith("end");
	}

	/** Adds lines of the tokens to the lines set. */
	private static void addLines(List<IToken> tokens, Set<Integer> lines) {
		for (IToken token : tokens) {
			if (EXCLUDED_TOKEN_TYPES.contains(token.getType()) || StringUtils.isEmpty(token.getText())) {
				continue;
			}

			// A token spanning several lines adds each one, e.g. getLineNumber 4 with two lines
			// adds 5 and 6.
			int lineCount = StringUtils.countLines(token.getText());
			for (int i = 0; i < lineCount; i++) {
				lines.add(token.getLineNumber() + 1 + i);
			}
		}
	}
}
