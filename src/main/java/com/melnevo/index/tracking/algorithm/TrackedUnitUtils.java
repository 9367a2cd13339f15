package com.melnevo.index.tracking.algorithm;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IStatementOracle;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class to extract {@link TrackedUnit}s from tokens or comments.
 */
class TrackedUnitUtils {
	/**
	 * Matches runs of letters and digits in any script; punctuation and whitespace separate words.
	 */
	private static final Pattern WORD_PATTERN = Pattern.compile("[\\p{L}\\d]+");

	/** Splits the given string into comment words which are returned within {@link TrackedUnit}s. */
	public static List<TrackedUnit> splitAndCleanComment(String comment, int pos) {
		List<TrackedUnit> results = new ArrayList<>();

		Matcher matcher = WORD_PATTERN.matcher(comment);
		while (matcher.find()) {
			String word = matcher.group().toLowerCase();
			// Single-character words are dropped as too unspecific to help matching.
			if (word.length() > 1) {
				// Offsets are absolute: pos is the comment's offset, and the end is inclusive. A
				// word at matcher range 3 to 7 with pos 100 yields 103 to 106.
				results.add(new TrackedUnit(word, pos + matcher.start(), pos + matcher.end() - 1));
			}
		}
		return results;
	}

	/** Appends the given units to the string builder, optionally with their offsets. */
	public static void appendUnits(List<TrackedUnit> units, StringBuilder builder, boolean withOffsets) {
		for (TrackedUnit unit : units) {
			// Each unit starts on a new line, so the result begins with a separator even for the
			// first unit.
			builder.append(StringUtils.LINE_SEPARATOR);
			if (withOffsets) {
				builder.append(unit);
			} else {
				builder.append(unit.getContent());
			}
		}
	}

	/** Splits the tokens as well as comments in the given {@link TokenElementInfo} into {@link TrackedUnit}s. */
	public static List<TrackedUnit> splitElementIntoUnits(TokenElementInfo token) throws AssertionError {
		ELanguage language = token.getLanguage();
		IStatementOracle baseOracle = language.getStatementOracle();
		List<IToken> tokenList = token.getRawTokens();
		IStatementOracle parserStatementOracle = baseOracle;
		// Without shallow parser support, the language's own statement oracle alone decides
		// statement ends.
		if (ShallowParserFactory.supportsLanguage(language)) {
			try {
				parserStatementOracle = new ShallowParserStatementOracle(
						ShallowParserFactory.createParser(language).parseTopLevel(tokenList), baseOracle);
			} catch (ShallowParserException e) {
				// The parse is only attempted for languages the factory reported as supported.
				throw new AssertionError("Impossible, as we checked for language " + language + " before!", e);
			}
		}
		return createUnits(tokenList, parserStatementOracle);
	}

	/** Creates {@link TrackedUnit}s from the given token list and splits them based on the statement oracle. */
	private static List<TrackedUnit> createUnits(List<IToken> tokenList, IStatementOracle statementOracle) {
		List<TrackedUnit> units = new ArrayList<>();
		int unitStart = 0;
		UpdateableTokenListLookahead lookahead = new UpdateableTokenListLookahead(tokenList, unitStart);
		for (int index = 0; index < tokenList.size(); index++) {
			IToken token = tokenList.get(index);
			ETokenType tokenType = token.getType();

			lookahead.setCurrentIndex(index);
			// The end-of-statement token itself is excluded from the unit, since the sublist end
			// is exclusive.
			if (statementOracle.isEndOfStatementToken(tokenType, lookahead)) {
				// create unit, close it here
				if (index > unitStart) {
					units.add(new TrackedUnit(tokenList.subList(unitStart, index)));
				}
				unitStart = findNextUnitStartIndex(tokenList, index, statementOracle, lookahead);
			}

			// A comment only becomes word units when it starts a unit; comments inside a statement
			// stay part of that statement's tokens.
			if (index == unitStart && tokenType.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				// after split, create comment word as own unit
				units.addAll(splitAndCleanComment(token.getText(), token.getOffset()));
				// Moves the unit start past the comment so it is not included again in the next
				// statement unit.
				unitStart = index + 1;
			}
		}
		if (unitStart < tokenList.size()) {
			units.add(new TrackedUnit(tokenList.subList(unitStart, tokenList.size())));
		}

		return units;
	}

	/** Finds the index of the next unit start. */
	private static int findNextUnitStartIndex(List<IToken> tokenList, int unitStart, IStatementOracle statementOracle,
			UpdateableTokenListLookahead lookahead) {
		// skip any token sequences that don't count as units
		lookahead.setCurrentIndex(unitStart);
		// Runs of end-of-statement tokens are skipped, so the result may equal the list size when
		// the list ends with them.
		while (unitStart < tokenList.size()) {
			IToken nextToken = tokenList.get(unitStart);
			ETokenType nextTokenType = nextToken.getType();
			if (statementOracle.isEndOfStatementToken(nextTokenType, lookahead)) {
				unitStart += 1;
				lookahead.setCurrentIndex(unitStart);
			} else {
				break;
			}
		}
		return unitStart;
	}

}
