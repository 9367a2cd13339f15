package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Objects;

/**
 * A naming convention of one language for one kind of named element, e.g. the convention for Java types.
 */
public final class NamingConventionGroup {

	/** The language. */
	private final ELanguage language;

	/** The kind of element. */
	private final ENamingConventionTokenClass tokenClass;

	/** Constructor. */
	private NamingConventionGroup(ELanguage language, ENamingConventionTokenClass tokenClass) {
		this.language = language;
		this.tokenClass = tokenClass;
	}

	/** Creates the group of the given language and kind of element. */
	public static NamingConventionGroup create(ELanguage language, ENamingConventionTokenClass tokenClass) {
		return new NamingConventionGroup(language, tokenClass);
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the kind of element. */
	public ENamingConventionTokenClass getTokenClass() {
		return tokenClass;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof NamingConventionGroup group && group.language == language
				&& group.tokenClass == tokenClass;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(language, tokenClass);
	}
}
