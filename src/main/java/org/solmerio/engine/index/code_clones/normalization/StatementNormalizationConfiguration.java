package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.code_clones.core.TokenUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** Language-specific configuration for statement normalization. */
public class StatementNormalizationConfiguration {

	/** Set of all variable declaration JavaScript token types */
	private static final Set<ETokenType> JAVASCRIPT_VARIABLE = EnumSet.of(ETokenType.VAR, ETokenType.LET, ETokenType.CONST);

	/** Map associating the languages with their
	 * statements filtering predicates */
	private static final Map<ELanguage, Predicate<List<TokenUnit>>> STATEMENT_PREDICATES = createStatementPredicatesMap();

	/** Map associating the languages with their token normalizers */
	private static final Map<ELanguage, ITokenNormalizer> TOKEN_NORMALIZERS = CollectionUtils.asMap(
			new EnumMap<ELanguage, ITokenNormalizer>(ELanguage.class),
			Pair.createPair(ELanguage.ABAP, new AbapNormalizer()), Pair.createPair(ELanguage.CS, new CsNormalizer()));

	/** Map associating languages with their start index finders */
	private static final Map<ELanguage, Function<List<IToken>, Integer>> START_INDEX_FINDERS = CollectionUtils.asMap(
			new EnumMap<ELanguage, Function<List<IToken>, Integer>>(ELanguage.class),
			Pair.createPair(ELanguage.COBOL,
					(Function<List<IToken>, Integer>) StatementNormalizationConfiguration::findCobolStartIndex));

	/** Map associating languages with method names for conservative normalization */
	private static final Map<ELanguage, Set<String>> METHOD_NAMES_FOR_CONSERVATIVE_NORMALIZATION = CollectionUtils.asMap(
			new EnumMap<ELanguage, Set<String>>(ELanguage.class),
			Pair.createPair(ELanguage.JAVA, CollectionUtils.asHashSet("toString", "hashCode", "equals")));

	/** Default statement filtering predicate that always returns true */
	private static final Predicate<List<TokenUnit>> DEFAULT_STATEMENT_PREDICATE = x -> true;

	/** Default token normalizer, using {@link GenericNormalizer} */
	private static final ITokenNormalizer DEFAULT_NORMALIZER = new GenericNormalizer();

	/** Default C-like token normalizer, using {@link CLikeNormalizer} */
	private static final ITokenNormalizer DEFAULT_CLIKE_NORMALIZER = new CLikeNormalizer();

	/** Default start index finder, always returning zero. */
	private static final Function<List<IToken>, Integer> DEFAULT_START_INDEX_FINDER = x -> 0;

	/**
	 * Creates the initial mappings from languages to filtering for statements.
	 */
	private static UnmodifiableMap<ELanguage, Predicate<List<TokenUnit>>> createStatementPredicatesMap() {
		Map<ELanguage, Predicate<List<TokenUnit>>> map = new EnumMap<>(ELanguage.class);
		map.put(ELanguage.ADA, skipByFirstTokenType(ETokenType.WITH, ETokenType.USE, ETokenType.END));
		map.put(ELanguage.CS, StatementNormalizationConfiguration::isCsStatementIncluded);
		// CPP and OPEN_CL share one predicate that drops preprocessor include statements.
		Predicate<List<TokenUnit>> cppPredicate = skipByFirstTokenType(ETokenType.PREPROCESSOR_INCLUDE);
		map.put(ELanguage.CPP, cppPredicate);
		map.put(ELanguage.OPEN_CL, cppPredicate);
		// Java, Xtend and Groovy share one predicate that drops import and package statements.
		Predicate<List<TokenUnit>> javaPredicate = skipByFirstTokenType(ETokenType.IMPORT, ETokenType.PACKAGE);
		map.put(ELanguage.JAVA, javaPredicate);
		map.put(ELanguage.XTEND, javaPredicate);
		map.put(ELanguage.GROOVY, javaPredicate);
		map.put(ELanguage.JAVASCRIPT, StatementNormalizationConfiguration::isJavaScriptStatementIncluded);
		map.put(ELanguage.VB, skipByFirstTokenType(ETokenType.IMPORTS));
		map.put(ELanguage.PYTHON,
				StatementNormalizationConfiguration::isPythonStatementIncluded);
		return CollectionUtils.asUnmodifiable(map);
	}

	/**
	 * Creates a filtering predicate which skips a statement starting with one of
	 * the given {@link ETokenType}s.
	 */
	private static Predicate<List<TokenUnit>> skipByFirstTokenType(ETokenType... skippedStartTypes) {
		EnumSet<ETokenType> skipped = EnumSet.noneOf(ETokenType.class);
		for (ETokenType skippedStartType : skippedStartTypes) {
			skipped.add(skippedStartType);
		}

		// Calls get(0) without a size check; StatementNormalization only tests non-empty
		// statements.
		return tokens -> !skipped.contains(tokens.get(0).getType());
	}

	/**
	 * This is a statement filter specifically tailored to the JavaScript
	 * implementation of Google closure modules. It skips statements containing
	 * closure module imports ("goog.require") and variable declarations using
	 * "require".
	 */
	private static boolean isJavaScriptStatementIncluded(List<TokenUnit> units) {
		// Compares unnormalized text, so the match does not depend on how identifiers were
		// normalized. For goog.require('a.b'); the first three units are goog, . and require, and
		// the statement is dropped. unitCheck bounds the index, so shorter statements are kept.
		if (unitCheck(units, 0, ETokenType.IDENTIFIER, "goog")) {
			if (unitCheck(units, 1, ETokenType.DOT, ".")) {
				if (unitCheck(units, 2, ETokenType.IDENTIFIER, "require")) {
					return false;
				}
			}
		}
		// Drops a var, let or const declaration that contains the identifier require anywhere,
		// e.g. const x = require('y'). Other declarations are kept.
		if (!units.isEmpty() && JAVASCRIPT_VARIABLE.contains(units.get(0).getType())) {
			if (CollectionUtils.anyMatch(units,
					unit -> unit.getType() == ETokenType.IDENTIFIER && unit.getUnnormalizedContent().equals("require"))) {
				return false;
			}
		}
		return true;
	}

	/** CSHARP-specific statement predicate */
	private static boolean isCsStatementIncluded(List<TokenUnit> units) {
		// statements starting with "using" are skipped unless they contain "new"
		return units.size() < 1 || units.get(0).getType() != ETokenType.USING
				|| units.stream().anyMatch(unit -> unit.getType() == ETokenType.NEW);
	}

	/** PYTHON-specific statement predicate */
	private static boolean isPythonStatementIncluded(List<TokenUnit> units) {
		for (TokenUnit unit : units) {
			ETokenType type = unit.getType();

			// skip synthetic tokens and decide on the first real token
			if (type.getTokenClass() != ETokenType.ETokenClass.SYNTHETIC) {
				// Only the first non-synthetic token decides; import and from statements are
				// dropped.
				return (type != ETokenType.IMPORT && type != ETokenType.FROM);
			}
		}

		// A statement made only of synthetic tokens is excluded.
		return false;

	}

	/** Performs a check for the unit being compatible for filtering */
	private static boolean unitCheck(List<TokenUnit> units, int index,
									 ETokenType type, String text) {
		return index < units.size() && units.get(index).getType() == type
				&& units.get(index).getUnnormalizedContent().equals(text);
	}

	/**
	 * Calculates the start index for Cobol. We skip everything up until the first
	 * DOT token after the first PROCEDURE DIVISION token sequence.
	 */
	private static int findCobolStartIndex(List<IToken> tokens) {
		// Find "procedure division" ...
		int procedureDivisionStatementStart = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0,
				ETokenType.PROCEDURE, ETokenType.DIVISION);
		// Without a PROCEDURE DIVISION sequence, or without a DOT after it, the start index is the
		// list size, so the element yields no statements.
		if (procedureDivisionStatementStart == -1) {
			return tokens.size();
		}

		// ... and skip it
		int procedureDivisionStatementEnd = TokenStreamUtils.firstTokenOfType(tokens, procedureDivisionStatementStart,
				ETokenType.DOT);
		if (procedureDivisionStatementEnd == -1) {
			return tokens.size();
		}

		// For PROCEDURE DIVISION USING X. MOVE ..., the DOT search starts at PROCEDURE, and
		// normalization begins at MOVE, the token after the DOT.
		return procedureDivisionStatementEnd + 1;
	}

	/** Returns token normalizer based on the language. */
	public static ITokenNormalizer getTokenNormalization(ELanguage language) {
		ITokenNormalizer normalizer = TOKEN_NORMALIZERS.get(language);
		// An explicit map entry wins over the C-like check, so ABAP and CS always get their own
		// normalizers whatever isCLike returns.
		if (normalizer != null) {
			return normalizer;
		} else if (language.isCLike()) {
			return DEFAULT_CLIKE_NORMALIZER;
		} else {
			return DEFAULT_NORMALIZER;
		}
	}

	/** Retrieves language-specific statement filter. */
	public static Predicate<List<TokenUnit>> getStatementPredicate(ELanguage language) {
		// A language without an entry keeps every statement.
		return STATEMENT_PREDICATES.getOrDefault(language, DEFAULT_STATEMENT_PREDICATE);
	}

	/**
	 * Returns a language-specific function to find the start index of the statement
	 * normalization
	 */
	public static Function<List<IToken>, Integer> getStartIndexFinder(ELanguage language) {
		// A language without an entry starts at token 0.
		return START_INDEX_FINDERS.getOrDefault(language, DEFAULT_START_INDEX_FINDER);
	}

	/** @see #METHOD_NAMES_FOR_CONSERVATIVE_NORMALIZATION */
	public static Set<String> getMethodNamesForConservativeNormalization(ELanguage language) {
		// Only Java has method names; every other language gets an empty set.
		return METHOD_NAMES_FOR_CONSERVATIVE_NORMALIZATION.getOrDefault(language, Collections.emptySet());
	}

}
