/*
 * Builds and parses token-level rewrite rules that run before data-flow analysis, kept as strings
 * of the form LANGUAGE#search#replacement. Built-in Java assert rules and C# nullable rules are
 * parsed once into a static per-language map, and getDefaultTransformationPatterns merges them for
 * the requested languages. buildJavaTransformations and buildCsTransformations generate rule
 * strings that rewrite assertion calls into if-throw blocks, through addXUnitAssertTransformation
 * and assertionForLanguage. parseUserDefinedTransformations splits user input on "##", and
 * createPatternFromString turns any single rule string into a TokenStreamTransformationPattern.
 */
package com.melnevo.index.configuration;

import com.google.common.collect.ImmutableList;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.tokens.TokenStreamTransformationPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/** Contains patterns for token-level program transformations done before data-flow analysis. */
public class DataflowAnalysisTransformationPatterns {

	/**
	 * Parsed at class load. A malformed entry is logged and dropped rather than failing class
	 * initialization. The spaces padding the replacement after the second # are removed by trim in
	 * createPatternFromString.
	 */
	private static final Map<ELanguage, List<TokenStreamTransformationPattern>> DEFAULT_PATTERNS_BY_LANGUAGE = Map.of(
			ELanguage.JAVA, createPatternsFromStringsIgnoringErrors(List.of(
					"JAVA#assert $a : $b;#{ if (!($a)) { throw new java.lang.AssertionError($b); } }",
					"JAVA#assert $a;#     { if (!($a)) { throw new java.lang.AssertionError(); } }")),
			ELanguage.CS, createPatternsFromStringsIgnoringErrors(List.of(
					"CS#$a1.HasValue#              ($a1 != null && $a1.HasValue)",
					"CS#$a1.GetValueOrDefault()#   ($a1 ? $a1.Value : DUMMY)",
					"CS#$a1.GetValueOrDefault($a2)#($a1 ? $a1.Value : $a2)")));

	/**
	 * Two hashes separate whole user rules, leaving a single # free to separate the three parts
	 * inside one rule.
	 */
	private static final Pattern USER_DEFINED_TRANSFORMATION_SPLIT_PATTERN = Pattern.compile("##");

	private static final Logger LOGGER = LogManager.getLogger();

	/** Get the default patterns for the given language in an immutable list. */
	public static ImmutableList<TokenStreamTransformationPattern> getDefaultTransformationPatterns(
			ELanguage language) {
		return getDefaultTransformationPatterns(Set.of(language));
	}

	/** Get default patterns for the given languages. */
	public static ImmutableList<TokenStreamTransformationPattern> getDefaultTransformationPatterns(
			Set<ELanguage> languages) {
		List<TokenStreamTransformationPattern> defaultTransformationPatterns = new ArrayList<>();
		// Languages without an entry in the map contribute nothing. Results follow the set's
		// iteration order, and duplicate patterns are not removed.
		for (ELanguage language : languages) {
			List<TokenStreamTransformationPattern> defaultTransformationPatternsForLanguage =
					DEFAULT_PATTERNS_BY_LANGUAGE.get(language);
			if (defaultTransformationPatternsForLanguage != null) {
				defaultTransformationPatterns.addAll(defaultTransformationPatternsForLanguage);
			}
		}
		return ImmutableList.copyOf(defaultTransformationPatterns);
	}

	/** Builds a list of configured assertions ready to parse. */
	public static List<String> buildJavaTransformations(List<String> customAsserts,
														boolean usingJUnitAsserts, int jUnitVersion) {
		List<String> transformations = new ArrayList<>();

		// Each custom assert name gets two rules, a two-argument (condition, message) form and a
		// one-argument form, both with no class prefix.
		for (String assertName : customAsserts) {
			addXUnitAssertTransformation(ELanguage.JAVA, null, assertName, "($a, $b);",
					"!($a)", transformations);
		}

		if (usingJUnitAsserts) {
			// Version 4 uses Assert with the message first, so the search "($b, $a);" binds the
			// message to $b. Any other version uses Assertions with the message last. Example:
			// version 5 yields "Assertions.assertTrue($a, $b);".
			String cls = jUnitVersion == 4 ? "Assert" : "Assertions";
			String patternWithMessage = jUnitVersion == 4 ? "($b, $a);" : "($a, $b);";
			// The ifCondition is the failure condition: assertNotNull throws when "$a == null",
			// and assertFalse throws when "$a" holds.
			addXUnitAssertTransformation(ELanguage.JAVA, cls, "assertNotNull",
					patternWithMessage, "$a == null", transformations);
			addXUnitAssertTransformation(ELanguage.JAVA, cls, "assertNull",
					patternWithMessage, "$a != null", transformations);
			addXUnitAssertTransformation(ELanguage.JAVA, cls, "assertTrue",
					patternWithMessage, "!($a)", transformations);
			addXUnitAssertTransformation(ELanguage.JAVA, cls, "assertFalse",
					patternWithMessage, "$a", transformations);
		}

		return transformations;
	}

	/** Builds a list of configured C# assertions ready to parse. */
	public static List<String> buildCsTransformations(List<String> customAsserts, boolean usingCSAsserts) {
		List<String> transformations = new ArrayList<>();

		for (String assertName : customAsserts) {
			// Each custom C# name also gets a plain one-argument rule, added before the message
			// and no-message pair.
			addTransformation(ELanguage.CS, assertName + "($a);",
					"{ if (!($a)) { throw new AssertFailedException(); } }", transformations);
			addXUnitAssertTransformation(ELanguage.CS, null, assertName, "($a, $b);",
					"!($a)", transformations);
		}

		if (usingCSAsserts) {
			// Both naming sets, such as IsTrue and True, share the class prefix Assert, and both
			// take the message last.
			String cls = "Assert";
			addXUnitAssertTransformation(ELanguage.CS, cls, "IsNotNull", "($a, $b);",
					"$a == null", transformations);
			addXUnitAssertTransformation(ELanguage.CS, cls, "IsNull", "($a, $b);",
					"$a != null", transformations);
			addXUnitAssertTransformation(ELanguage.CS, cls, "IsTrue", "($a, $b);", "!($a)",
					transformations);
			addXUnitAssertTransformation(ELanguage.CS, cls, "IsFalse", "($a, $b);", "$a", transformations);
			addXUnitAssertTransformation(ELanguage.CS, cls, "NotNull", "($a, $b);",
					"$a == null", transformations);
			addXUnitAssertTransformation(ELanguage.CS, cls, "Null", "($a, $b);",
					"$a != null", transformations);
			addXUnitAssertTransformation(ELanguage.CS, cls, "True", "($a, $b);", "!($a)",
					transformations);
			addXUnitAssertTransformation(ELanguage.CS, cls, "False", "($a, $b);", "$a", transformations);
		}

		return transformations;
	}

	private static void addXUnitAssertTransformation(ELanguage language, String className, String name,
													 String patternWithMessage,
													 String ifCondition,
													 List<String> transformations) {
		// The caller supplies only the message form of the search. The one-argument form is always
		// "($a);".
		String pattern = "($a);";
		String replacementWithMessage = assertionForLanguage(language, ifCondition, "$b");
		String replacement = assertionForLanguage(language, ifCondition, null);

		// The unqualified name is always matched, and "Class." is added only when a class name is
		// given. Example: Assertions with assertTrue yields four rules: "assertTrue($a, $b);",
		// "assertTrue($a);", "Assertions.assertTrue($a, $b);" and "Assertions.assertTrue($a);".
		List<String> prefixes = new ArrayList<>();
		// no class name
		prefixes.add("");
		// class name
		if (className != null) {
			prefixes.add(className + ".");
		}

		for (String prefix : prefixes) {
			// with and without message
			addTransformation(language, prefix + name + patternWithMessage, replacementWithMessage, transformations);
			addTransformation(language, prefix + name + pattern, replacement, transformations);
		}
	}

	/**
	 * Builds a block that throws when ifCondition holds. With a message, the message is assigned
	 * to a generated local before the condition is tested, so $b is evaluated exactly once and
	 * ahead of the check. Java declares the local as String and C# as string.
	 */
	private static String assertionForLanguage(ELanguage language, String ifCondition, String message) {
		switch (language) {
		case JAVA:
			if (message == null) {
				return "{ if (" + ifCondition + ") { throw new java.lang.AssertionError(); } }";
			} else {
				return "{ String __melnevo_generated_assertion_message = " + message + "; if (" + ifCondition + ")"
						+ " { throw new java.lang.AssertionError(__melnevo_generated_assertion_message); } }";
			}
		case CS:
			if (message == null) {
				return "{ if (" + ifCondition + ") { throw new AssertFailedException(); } }";
			} else {
				return "{ string __melnevo_generated_assertion_message = " + message + "; if (" + ifCondition + ")"
						+ " { throw new AssertFailedException(__melnevo_generated_assertion_message); } }";
			}
		}

		// Reached for every language value other than JAVA and CS, because the switch has no
		// default branch.
		throw new UnsupportedOperationException("Missing support for language: " + language);
	}

	/** Parses token-level program transformations specified by the user. */
	public static List<String> parseUserDefinedTransformations(String userDefinedTransformations) {
		List<String> transformations = new ArrayList<>();
		// When isEmpty reports the input as empty, the result is an empty list.
		if (!StringUtils.isEmpty(userDefinedTransformations)) {
			// Pattern.split drops trailing empty strings: "A##B##" gives [A, B]. Pieces are not
			// trimmed here.
			transformations.addAll(Arrays.asList(USER_DEFINED_TRANSFORMATION_SPLIT_PATTERN.split(userDefinedTransformations)));
		}
		return transformations;
	}

	private static void addTransformation(ELanguage language, String searchPattern, String replacementPattern,
										  List<String> transformations) {
		transformations.add(getStringRepresentationForTokenTransformation(language, searchPattern, replacementPattern));
	}

	/** Create a transformation pattern from the string notation. The string must be of the format {@code
	 * <language>#<search>#<replacement>}. */
	public static TokenStreamTransformationPattern createPatternFromString(String transformation)
			throws SolmeRioException {
		// String.split drops trailing empty parts, so "JAVA#x#" gives two parts and is rejected.
		// Any # inside the search or replacement also produces more than three parts and is
		// rejected.
		String[] parts = transformation.split("#");
		if (parts.length != 3) {
			throw new SolmeRioException("Malformed token transformation: " + transformation + "\n" +
					"Each token transformation must have exactly 3 parts separated by #");
		}
		// valueOf throws IllegalArgumentException, not SolmeRioException, for an unknown language
		// name, so callers that only catch SolmeRioException do not catch it.
		return new TokenStreamTransformationPattern(parts[1].trim(), parts[2].trim(),
				ELanguage.valueOf(parts[0].trim()));
	}

	/**
	 * Used only to build the default map, where a parse failure must not stop class
	 * initialization.
	 */
	private static List<TokenStreamTransformationPattern> createPatternsFromStringsIgnoringErrors(List<String> transformations) {
		List<TokenStreamTransformationPattern> patterns = new ArrayList<>();

		for (String transformation : transformations) {
			try {
				patterns.add(createPatternFromString(transformation));
			} catch (SolmeRioException e) {
				LOGGER.error("Could not parse token-transformation pattern {}. Skipping the pattern.",
						transformation, e);
			}
		}

		return patterns;
	}

	/** Get the string representation for token transformations ready to be used by {@link #createPatternFromString}. */
	public static String getStringRepresentationForTokenTransformation(ELanguage language,
																	   String searchPattern,
																	   String replacementPattern) {
		// Joins the parts with no escaping, so a # inside either pattern makes the result fail the
		// three-part check in createPatternFromString.
		return language + "#" + searchPattern + "#" + replacementPattern;
	}
}
