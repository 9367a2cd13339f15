package eu.galriro.check.framework.scanner.ambiguous_language;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Detects constructs of C++ and Objective-C in a text. Used to tell C, C++,
 * Objective-C and Objective-C++ apart for files whose extension (such as
 * {@code .h}) does not decide the language.
 */
/* package */ final class CLikeLanguageDetector {

	/**
	 * Constructs that exist in C++ but not in C: classes, namespaces, templates,
	 * access specifiers, the scope operator on the standard library, references
	 * to C++ standard headers without {@code .h} and C++ casts.
	 */
	private static final Pattern CPP_PATTERN = Pattern.compile("\\bclass\\s+\\w+\\s*[:{]|\\bnamespace\\s+\\w+\\s*\\{"
			+ "|\\busing\\s+namespace\\b|\\btemplate\\s*<|^\\s*(public|protected|private)\\s*:|\\bstd::"
			+ "|#\\s*include\\s*<\\w+>|\\b(static|dynamic|const|reinterpret)_cast\\s*<", Pattern.MULTILINE);

	/**
	 * Constructs of Objective-C: compiler directives such as {@code @interface}
	 * or {@code @implementation}, string literals written as {@code @"..."} and
	 * the {@code #import} directive.
	 */
	private static final Pattern OBJECTIVE_C_PATTERN = Pattern.compile(
			"@(interface|implementation|protocol|property|synthesize|selector|end)\\b|@\"|^\\s*#\\s*import\\b",
			Pattern.MULTILINE);

	/** Not instantiable. */
	private CLikeLanguageDetector() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Scans the content for the patterns of those of {@link ELanguage#CPP} and
	 * {@link ELanguage#OBJECTIVE_C} that are in the given set and returns the
	 * languages whose patterns were found.
	 */
	public static Set<ELanguage> scanForClikeLanguagePatterns(String content, Set<ELanguage> patternsToSearchFor) {
		EnumSet<ELanguage> foundLanguages = EnumSet.noneOf(ELanguage.class);
		if (patternsToSearchFor.contains(ELanguage.CPP) && CPP_PATTERN.matcher(content).find()) {
			foundLanguages.add(ELanguage.CPP);
		}
		if (patternsToSearchFor.contains(ELanguage.OBJECTIVE_C) && OBJECTIVE_C_PATTERN.matcher(content).find()) {
			foundLanguages.add(ELanguage.OBJECTIVE_C);
		}
		return foundLanguages;
	}
}
