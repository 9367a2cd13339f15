package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

/** All settings about the languages that are used for a project. */
public class LanguageInfo {

	/** The main language. */
	private final ELanguage language;

	/** The status for the file language if it is set by the user. */
	private final boolean isFileLanguageSetByUser;

	/** Creates a new instance of {@link LanguageInfo}. */
	public LanguageInfo(@JsonProperty("language") ELanguage language,
			@JsonProperty("isFileLanguageSetByUser") boolean isFileLanguageSetByUser) {
		// Values are stored as given; language may be null.
		this.language = language;
		this.isFileLanguageSetByUser = isFileLanguageSetByUser;
	}

	/** Returns {@link #language}. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns {@link #isFileLanguageSetByUser}. */
	public boolean getIsFileLanguageSetByUser() {
		// Jackson derives the "isFileLanguageSetByUser" property name from this getter, and that
		// name matches the constructor parameter. Renaming the getter breaks round trips.
		return isFileLanguageSetByUser;
	}

}
