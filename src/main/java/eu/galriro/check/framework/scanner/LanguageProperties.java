package eu.galriro.check.framework.scanner;

import java.util.EnumMap;
import java.util.Map;

/** Properties of a language that depend on its syntax, such as the content of its comments. */
public final class LanguageProperties {

	/** The instances by language. */
	private static final Map<ELanguage, LanguageProperties> INSTANCES = new EnumMap<>(ELanguage.class);

	/** The language. */
	private final ELanguage language;

	private LanguageProperties(ELanguage language) {
		this.language = language;
	}

	/** Returns the properties of the language. */
	public static synchronized LanguageProperties of(ELanguage language) {
		return INSTANCES.computeIfAbsent(language, LanguageProperties::new);
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the text of a comment without the comment delimiters (and leading asterisks of block comments). */
	public String getCommentContent(String comment) {
		return language.getCommentContent(comment);
	}
}
