package com.melnevo.index.dataflow;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.tokens.TokenStreamTransformationPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * The configuration of the data-flow analyses of a processor: the token transformations applied
 * before the construction of control flow graphs and the parameters of the false positive filters.
 */
public class DataflowConfigurationParameters implements ISolmeRioParameterObject {

	/** Values whose assignment is considered trivial, so that dead stores of them are not reported. */
	private final List<String> trivialValues = new ArrayList<>();

	/**
	 * Identifiers whose presence in a statement indicates that the code checked a value for null, so
	 * that null pointer findings there are not reported.
	 */
	private final Set<String> identifierBasedFilters = new HashSet<>();

	/**
	 * Names of methods that are null-safe: they throw on a null argument themselves (e.g. Guava's
	 * checkNotNull), so that null pointer findings at their calls are not reported.
	 */
	private final Set<String> nullSafeMethodsFilters = new HashSet<>();

	/** The token transformations applied to the tokens before the control flow graphs are built. */
	private final List<TokenStreamTransformationPattern> tokenTransformations = new ArrayList<>();

	/**
	 * Whether dead stores in constructors, methods with the @Override annotation and methods
	 * overriding equals or hashCode are ignored.
	 */
	private boolean ignoreProtectedMethods = false;

	/** Adds a value whose assignment is trivial. */
	@ASolmeRioParameter(name = "trivial-value", description = "A value whose assignment is trivial: dead stores of it are not reported.")
	public void addTrivialValue(@ASolmeRioAttribute(name = "value", description = "The value as written in the code (without whitespace).") String value) {
		trivialValues.add(value);
	}

	/** Adds an identifier that indicates a null check. */
	@ASolmeRioParameter(name = "identifier-filter", description = "An identifier that indicates a null check: null pointer findings in statements containing it are not reported.")
	public void addIdentifierBasedFilter(@ASolmeRioAttribute(name = "identifier", description = "The identifier.") String identifier) {
		identifierBasedFilters.add(identifier);
	}

	/** Adds the name of a null-safe method. */
	@ASolmeRioParameter(name = "null-safe-method", description = "The name of a method that checks its arguments for null: null pointer findings at its calls are not reported.")
	public void addNullSafeMethodFilter(@ASolmeRioAttribute(name = "name", description = "The name of the method.") String methodName) {
		nullSafeMethodsFilters.add(methodName);
	}

	/** Adds a token transformation. */
	@ASolmeRioParameter(name = "token-transformation", description = "A token transformation applied before the control flow graphs are built.")
	public void addTokenTransformation(
			@ASolmeRioAttribute(name = "language", description = "The language of the code to transform (e.g. JAVA).") String language,
			@ASolmeRioAttribute(name = "search", description = "The code to search, with variables ($name) for parts of it.") String searchPattern,
			@ASolmeRioAttribute(name = "replacement", description = "The replacement, which may use the variables of the search.") String replacementPattern)
			throws SolmeRioException {
		try {
			tokenTransformations.add(new TokenStreamTransformationPattern(searchPattern, replacementPattern,
					ELanguage.valueOf(language.trim())));
		} catch (IllegalArgumentException e) {
			throw new SolmeRioException("Malformed token transformation for language " + language + ": "
					+ searchPattern + " -> " + replacementPattern, e);
		}
	}

	/** Sets whether dead stores in constructors and overriding methods are ignored. */
	@ASolmeRioParameter(name = "ignore-protected-methods", description = "Whether dead stores in constructors, @Override methods and equals/hashCode are ignored.", maxOccurrences = 1)
	public void setIgnoreProtectedMethods(@ASolmeRioAttribute(name = "value", description = "true to ignore them.") boolean ignoreProtectedMethods) {
		this.ignoreProtectedMethods = ignoreProtectedMethods;
	}

	/** Returns the token transformations. */
	public UnmodifiableList<TokenStreamTransformationPattern> getTokenTransformations() {
		return CollectionUtils.asUnmodifiable(tokenTransformations);
	}

	/** Returns the values whose assignment is trivial. */
	public List<String> getTrivialValues() {
		return trivialValues;
	}

	/** Returns the identifiers that indicate a null check. */
	public UnmodifiableSet<String> getIdentifierBasedFilters() {
		return CollectionUtils.asUnmodifiable(identifierBasedFilters);
	}

	/** Returns the names of the null-safe methods. */
	public UnmodifiableSet<String> getNullSafeMethodsFilters() {
		return CollectionUtils.asUnmodifiable(nullSafeMethodsFilters);
	}

	/** Returns whether dead stores in constructors and overriding methods are ignored. */
	public boolean isIgnoreProtectedMethods() {
		return ignoreProtectedMethods;
	}
}
