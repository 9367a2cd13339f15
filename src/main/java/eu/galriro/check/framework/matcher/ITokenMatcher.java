package eu.galriro.check.framework.matcher;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.intellij.lang.annotations.Language;

/**
 * Perform matching with symbols to see if they match specific {@link ETokenType}s or other criteria. Helps to make the
 * code more readable.
 */
@NoIndexValueClass(
		rationale = """
				ETokenType and ETokenClass are in backup, but not any other ITokenMatcher implementation"""
)
public interface ITokenMatcher {

	/**
	 * @return true if and only if this {@link ITokenMatcher} matches the provided {@link IToken}.
	 */
	boolean matches(IToken token);

	/** Returns a human-readable summary of this token matcher */
	String humanReadable();

	/** Returns a symbol matcher that matches iff this or any further symbol matcher matches. */
	default ITokenMatcher or(ITokenMatcher... further) {
		// With no further matchers this returns this matcher itself, because a single-element
		// collection is returned unwrapped.
		return or(Stream.concat(Stream.of(this), Arrays.stream(further)).toList());
	}

	/**
	 * Returns an symbol matcher that matches iff this and all further symbol matchers match
	 */
	default ITokenMatcher and(ITokenMatcher... further) {
		return and(Stream.concat(Stream.of(this), Arrays.stream(further)).toList());
	}

	/**
	 * @return an {@link ITokenMatcher} that matches exactly when this {@link ITokenMatcher} does not match. Can be
	 * combined with {@link #and(ITokenMatcher...)} to make it more readable instead of, for example,
	 * <code>noneOfType</code>.
	 */
	default ITokenMatcher negated() {
		return new NegatedTokenMatcher(this);
	}

	/**
	 * Returns a Token Matcher that matches exactly if any of the elements placed inside of it match.
	 *
	 * @param matchers The Token Matchers
	 * @return An ITokenMatcher
	 */
	static ITokenMatcher or(Collection<? extends ITokenMatcher> matchers) {
		// A single matcher is returned unwrapped. An empty collection reaches OrTokenMatcher,
		// which throws.
		if (matchers.size() == 1) {
			return matchers.iterator().next();
		}
		return new OrTokenMatcher(matchers);
	}

	/**
	 * Returns a Token Matcher that matches exactly if all elements placed inside of it match.
	 *
	 * @param matchers The Token Matchers
	 * @return An ITokenMatcher
	 */
	static ITokenMatcher and(Collection<? extends ITokenMatcher> matchers) {
		// A single matcher is returned unwrapped. An empty collection reaches AndTokenMatcher,
		// which throws.
		if (matchers.size() == 1) {
			return matchers.iterator().next();
		}
		return new AndTokenMatcher(matchers);
	}

	/** Returns a Token Matcher that matches exactly when the given Token Matcher does not match. */
	static ITokenMatcher not(ITokenMatcher matcher) {
		return matcher.negated();
	}

	/**
	 * Returns a Token Matcher that matches never.
	 *
	 * @return {@link NeverMatcher}
	 */
	static ITokenMatcher never() {
		return NeverMatcher.INSTANCE;
	}

	/**
	 * Returns a Token Matcher that matches always
	 *
	 * @return Negated {@link NeverMatcher}
	 */
	static ITokenMatcher any() {
		// Built as the negation of never, so negating the result yields NeverMatcher.INSTANCE
		// again.
		return never().negated();
	}

	/**
	 * Returns a Token Matcher that matches when this Token Matcher matches and none of the given matchers match.
	 */
	default ITokenMatcher except(ITokenMatcher... matchers) {
		// With no arguments, or(...) receives an empty list and OrTokenMatcher throws. At least
		// one matcher is required.
		return and(not(or(Arrays.asList(matchers))));
	}

	/**
	 * Matches symbols of the specified types.
	 */
	static ITokenMatcher anyOfType(ETokenType... tokenTypes) {
		return anyOfType(Arrays.asList(tokenTypes));
	}

	/**
	 * Matches symbols of the specified types.
	 */
	static ITokenMatcher anyOfType(Collection<ETokenType> tokenTypes) {
		if (tokenTypes.size() == 1) {
			// A single type is returned as the matcher itself, so ETokenType implements
			// ITokenMatcher.
			return tokenTypes.iterator().next();
		}
		// Empty input yields a matcher that matches nothing, unlike or/and.
		return new TokenTypeTokenMatcher(tokenTypes);
	}

	/**
	 * Matches symbols not of the specified types.
	 */
	static ITokenMatcher noneOfType(ETokenType... tokenTypes) {
		return noneOfType(Arrays.asList(tokenTypes));
	}

	/**
	 * Matches symbols not of the specified types.
	 */
	static ITokenMatcher noneOfType(Collection<ETokenType> tokenTypes) {
		return anyOfType(tokenTypes).negated();
	}

	/**
	 * Matches symbols of the specified classes.
	 */
	static ITokenMatcher anyOfClass(ETokenType.ETokenClass... tokenClasses) {
		return anyOfClass(Arrays.asList(tokenClasses));
	}

	/**
	 * Matches symbols of the specified classes.
	 */
	static ITokenMatcher anyOfClass(Collection<ETokenType.ETokenClass> tokenClasses) {
		if (tokenClasses.size() == 1) {
			// A single class is returned directly, so ETokenType.ETokenClass implements
			// ITokenMatcher. Empty input matches nothing.
			return tokenClasses.iterator().next();
		}
		return new TokenClassTokenMatcher(tokenClasses);
	}

	/**
	 * Matches symbols not of the specified classes.
	 */
	static ITokenMatcher noneOfClass(ETokenType.ETokenClass... tokenClasses) {
		return noneOfClass(Arrays.asList(tokenClasses));
	}

	/**
	 * Matches symbols not of the specified classes.
	 */
	static ITokenMatcher noneOfClass(Collection<ETokenType.ETokenClass> tokenClasses) {
		return anyOfClass(tokenClasses).negated();
	}

	/**
	 * Matches symbols of the specified text.
	 */
	static ITokenMatcher hasText(String... texts) {
		return hasText(Arrays.asList(texts));
	}

	/**
	 * Matches symbols of the specified text.
	 */
	static ITokenMatcher hasText(Collection<String> texts) {
		return new TokenTextTokenMatcher(texts);
	}

	/** This {@link ITokenMatcher} matches symbols that are text and begin with an upper case letter */
	static ITokenMatcher uppercaseStart() {
		// The whole text must match. It needs an ASCII uppercase first letter followed only by
		// ASCII letters or digits, so underscores or non-ASCII letters fail.
		return matchesRegex("[A-Z][A-Za-z0-9]*");
	}

	/**
	 * Creates an {@link ITokenMatcher} that matches symbols that are all lowercase.
	 */
	static ITokenMatcher allLowercase() {
		return new AllLowercaseMatcher();
	}

	/**
	 * Creates an {@link ITokenMatcher} that matches symbols that start with the provided prefix.
	 */
	static ITokenMatcher hasPrefix(String prefix) {
		return new PrefixMatcher(prefix);
	}

	/**
	 * Matches symbols by matching their text with a {@link Pattern}.
	 *
	 * @param regex regular expression to match the entire name against
	 */
	static ITokenMatcher matchesRegex(@Language("RegExp") String regex) {
		// An invalid regex throws when the matcher is created, not when it matches.
		return matchesRegex(Pattern.compile(regex));
	}

	/**
	 * Matches symbols by matching their text with a {@link Pattern}.
	 */
	static ITokenMatcher matchesRegex(Pattern regexPattern) {
		return new RegexMatcher(regexPattern);
	}
}
