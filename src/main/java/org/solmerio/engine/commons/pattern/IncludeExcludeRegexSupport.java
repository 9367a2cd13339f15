package org.solmerio.engine.commons.pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Decides whether strings (e.g. branch names) match one of a set of include regular expressions and none of a set
 * of exclude regular expressions. Each expression must match the whole string. Without include expressions every
 * string not excluded is included.
 */
public class IncludeExcludeRegexSupport {

	/** The include expressions as given. */
	private final List<String> includePatterns = new ArrayList<>();

	/** The compiled include expressions. */
	private final List<Pattern> includeRegexes = new ArrayList<>();

	/** The compiled exclude expressions. */
	private final List<Pattern> excludeRegexes = new ArrayList<>();

	/** Creates a support without expressions. */
	public IncludeExcludeRegexSupport() {
		// nothing to do
	}

	/** Creates a support with the given include and exclude expressions. */
	public IncludeExcludeRegexSupport(Collection<String> includePatterns, Collection<String> excludePatterns) {
		includePatterns.forEach(this::addIncludePattern);
		excludePatterns.forEach(this::addExcludePattern);
	}

	/** Adds an include expression. */
	public void addIncludePattern(String regex) {
		includeRegexes.add(Pattern.compile(regex));
		includePatterns.add(regex);
	}

	/** Adds an exclude expression. */
	public void addExcludePattern(String regex) {
		excludeRegexes.add(Pattern.compile(regex));
	}

	/** Returns the include expressions as given. */
	public UnmodifiableList<String> getIncludePatterns() {
		return CollectionUtils.asUnmodifiable(includePatterns);
	}

	/** Returns whether the string matches an include expression (or there are none) and no exclude expression. */
	public boolean isIncluded(String string) {
		if (isExplicitlyExcluded(string)) {
			return false;
		}
		return includeRegexes.isEmpty() || matchesAny(includeRegexes, string);
	}

	/** Returns whether the string matches an exclude expression. */
	public boolean isExplicitlyExcluded(String string) {
		return matchesAny(excludeRegexes, string);
	}

	/** Returns whether any of the patterns matches the whole string. */
	private static boolean matchesAny(List<Pattern> patterns, String string) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(string).matches()) {
				return true;
			}
		}
		return false;
	}
}
