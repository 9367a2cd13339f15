package com.melnevo.index.dataflow;

import com.melnevo.index.configuration.DataflowAnalysisTransformationPatterns;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.tokens.TokenStreamTransformationPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Contains all found configurations for a single code scope. Includes parameters for CFG construction and false
 * positive filters.
 */
public class DataflowConfigurationParameters {

	/**
	 * List of values that are considered trivial by the analysis.
	 */
	private final List<String> trivialValues = new ArrayList<>();

	/**
	 * Set of identifiers that are used for filtering results, where this identifier indicates that a user likely
	 * checked if the value was not null.
	 */
	private final Set<String> identifierBasedFilters = new HashSet<>();

	/**
	 * List of method names that we consider null-safe, and not cause NPs. Example: the Guava Check method checkNotNull
	 * throws NPE if the parameter is null, so we consider parameters to it to be not null-kind.
	 */
	private final Set<String> nullSafeMethodsFilters = new HashSet<>();

	/**
	 * Token transformation, given as a string that can be deserialized into {@link TokenStreamTransformationPattern}s.
	 */
	private final List<String> tokenTransformations = new ArrayList<>();

	/** Whether analysis should report dead parameters on private or static methods */
	private boolean reportUnusedStaticAndPrivateMethodParameters = false;

	/**
	 * Whether analysis should ignore dead stores for constructors, methods with the @Override annotation,
	 * and methods overriding an {@code equals} or {@code hashCode} method.
	 */
	private boolean ignoreProtectedMethods = false;

	/**
	 * Whether the analysis should ignore dead stores and parameters without usage when initializing with null.
	 */
	private boolean ignoreAssignmentInDeclaration = false;

	/**
	 * Whether the analysis should ignore dead stores if the assignment involved a malloc function.
	 */
	private boolean ignoreMallocAssignments = false;

	/**
	 * Returns the token transformations as patterns.
	 */
	public List<TokenStreamTransformationPattern> buildTokenTransformations() throws SolmeRioException {
		// Patterns are parsed again on every call; each caller gets a new list.
		List<TokenStreamTransformationPattern> result = new ArrayList<>();

		for (String transformation : tokenTransformations) {
			// One malformed transformation string makes the whole call fail, so the code scope
			// gets no CFG constructor.
			TokenStreamTransformationPattern pattern =
					DataflowAnalysisTransformationPatterns.createPatternFromString(transformation);
			result.add(pattern);
		}

		return result;
	}

	/**
	 * Adds a pattern to the token transformations.
	 */
	@VisibleForTesting
	public void addTokenTransformation(ELanguage language, String searchPattern, String replacementPattern) {
		// The pattern is stored in serialized string form, so it goes through the same parsing
		// path as configured transformations.
		tokenTransformations.add(
				DataflowAnalysisTransformationPatterns.getStringRepresentationForTokenTransformation(language,
						searchPattern, replacementPattern));
	}

	public boolean shouldReportUnusedStaticAndPrivateMethodParameters() {
		return reportUnusedStaticAndPrivateMethodParameters;
	}

	public boolean isIgnoreProtectedMethods() {
		return ignoreProtectedMethods;
	}

	public boolean isIgnoreAssignmentInDeclaration() {
		return ignoreAssignmentInDeclaration;
	}

	public boolean isIgnoreMallocAssignments() {
		return ignoreMallocAssignments;
	}

	public void setIgnoreAssignmentInDeclaration(boolean ignoreAssignmentInDeclaration) {
		this.ignoreAssignmentInDeclaration = ignoreAssignmentInDeclaration;
	}

	public void setReportUnusedStaticAndPrivateMethodParameters(boolean reportUnusedStaticAndPrivateMethodParameters) {
		this.reportUnusedStaticAndPrivateMethodParameters = reportUnusedStaticAndPrivateMethodParameters;
	}

	public void setIgnoreMallocAssignments(boolean ignoreMallocAssignments) {
		this.ignoreMallocAssignments = ignoreMallocAssignments;
	}

	public List<String> getTrivialValues() {
		// Returns the live modifiable list, so callers can change this configuration through it,
		// unlike the two filter getters below.
		return trivialValues;
	}

	public UnmodifiableSet<String> getIdentifierBasedFilters() {
		// A read-only view that still reflects later add calls.
		return CollectionUtils.asUnmodifiable(identifierBasedFilters);
	}

	public UnmodifiableSet<String> getNullSafeMethodsFilters() {
		return CollectionUtils.asUnmodifiable(nullSafeMethodsFilters);
	}

	public void addIdentifierBasedFilters(Collection<String> identifierBasedFilters) {
		// Duplicates collapse because these are sets, whereas trivial values and transformations
		// are lists and keep duplicates.
		this.identifierBasedFilters.addAll(identifierBasedFilters);
	}

	public void addNullSafeMethodFilters(Collection<String> nullSafeMethodNames) {
		this.nullSafeMethodsFilters.addAll(nullSafeMethodNames);
	}

	public void addTrivialValues(Collection<String> values) {
		this.trivialValues.addAll(values);
	}

	public void addTokenTransformations(List<String> tokenTransformations) {
		this.tokenTransformations.addAll(tokenTransformations);
	}

	public void setIgnoreProtectedMethods(boolean ignoreProtectedMethods) {
		this.ignoreProtectedMethods = ignoreProtectedMethods;
	}
}
