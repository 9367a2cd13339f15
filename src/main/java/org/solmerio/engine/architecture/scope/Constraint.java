package org.solmerio.engine.architecture.scope;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.solmerio.engine.architecture.assessment.shared.IConstraint;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A constraint determines which typename patterns may reference each other.
 */
public class Constraint implements IConstraint {
	/** Name of property used in JSON */
	private static final String SOURCE_PATTERN_PROPERTY = "sourcePattern";

	/** Name of property used in JSON */
	private static final String TARGET_PATTERN_PROPERTY = "targetPattern";

	/** The source pattern. */
	@JsonProperty(SOURCE_PATTERN_PROPERTY)
	private final String sourcePattern;

	/** The target pattern. */
	@JsonProperty(TARGET_PATTERN_PROPERTY)
	private final String targetPattern;

	/**
	 * Assessed violating dependencies. Is <code>null</code> if assess has not
	 * yet been invoked.
	 */
	@JsonProperty("violatingDependencies")
	@Nullable
	private List<TypeDependency> violatingDependencies = null;

	/** Constructor. */
	@JsonCreator
	public Constraint(@JsonProperty(SOURCE_PATTERN_PROPERTY) String sourcePattern,
			@JsonProperty(TARGET_PATTERN_PROPERTY) String targetPattern) {
		CCSMAssert.isNotNull(sourcePattern);
		CCSMAssert.isNotNull(targetPattern);
		this.sourcePattern = sourcePattern;
		this.targetPattern = targetPattern;
	}

	/** Returns the source pattern. */
	@Override
	public String getSourcePattern() {
		return sourcePattern;
	}

	/** Returns the target pattern. */
	@Override
	public String getTargetPattern() {
		return targetPattern;
	}

	/**
	 * Sets the assessed violating dependencies. Must be called at least once
	 * before {@link #getViolatingDependencies()} can be used. Will determine all
	 * types matching {@link #sourcePattern} and {@link #targetPattern} in
	 * <code>typeDependencies</code> and then report all dependencies between a
	 * type matching {@link #sourcePattern} to a type matching
	 * {@link #targetPattern} via
	 * {@link #getViolatingDependencies()}.
	 */
	@Override
	public void assess(SetMap<String, String> typeDependencies) {
		// Each call replaces the previous result, so repeated assessment never accumulates
		// duplicates; an empty map yields an empty, non-null list.
		violatingDependencies = new ArrayList<>();
		Set<String> sourceTypes = new HashSet<>();
		Set<String> targetTypes = new HashSet<>();

		// Patterns are recompiled on every call; an invalid regex throws PatternSyntaxException
		// after the previous result was already discarded.
		Pattern compiledSourcePattern = Pattern.compile(sourcePattern);
		Pattern compiledTargetPattern = Pattern.compile(targetPattern);

		for (String type : typeDependencies.getKeys()) {
			// matches() requires the whole type name to match, so "Foo" does not match "a.Foo"
			// unless the pattern allows a prefix.
			if (compiledSourcePattern.matcher(type).matches()) {
				sourceTypes.add(type);
			}
		}

		// Targets are drawn from dependency values, so a type that is only ever referenced, never
		// a key, can still be a target.
		for (String type : typeDependencies.getValues()) {
			if (compiledTargetPattern.matcher(type).matches()) {
				targetTypes.add(type);
			}
		}

		for (String sourceType : sourceTypes) {
			Set<String> dependencies = typeDependencies.getCollection(sourceType);
			// Defensive: every source type came from the keys, so a missing collection is skipped
			// rather than failing.
			if (dependencies == null) {
				continue;
			}
			// Only types matching both the target pattern and this source's dependencies are
			// violations; a type matching both patterns can be reported as depending on itself.
			Set<String> violations = CollectionUtils.intersectionSet(targetTypes, dependencies);

			for (String violation : violations) {
				violatingDependencies.add(new TypeDependency(sourceType, violation));
			}
		}
	}

	/**
	 * Returns a read only list of all dependencies that violate this constraint.
	 * Before this method can be called you must call
	 * {@link #assess(SetMap)} at least once.
	 * 
	 * @return a read only list of all dependencies that violate this constraint.
	 */
	public UnmodifiableList<TypeDependency> getViolatingDependencies() {
		if (violatingDependencies == null) {
			throw new IllegalStateException("Must call assess before!");
		}
		return CollectionUtils.asUnmodifiable(violatingDependencies);
	}

	/**
	 * Returns a string representation of the constraint in the form
	 * <code>source -> target</code>.
	 */
	@Override
	public String toString() {
		return getSourcePattern() + " -> " + getTargetPattern();
	}

	/** Returns a hash code of the constraint based on both patterns. */
	@Override
	public int hashCode() {
		// Order-sensitive combination, so a constraint and its reverse usually differ in hash,
		// consistent with equals comparing patterns positionally.
		return sourcePattern.hashCode() + 31 * targetPattern.hashCode();
	}

	/** Determines equality between constraints. */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Constraint) {
			Constraint other = (Constraint) obj;
			// Violating dependencies are ignored, so assessed and unassessed constraints with
			// equal patterns are equal.
			return sourcePattern.equals(other.sourcePattern) && targetPattern.equals(other.targetPattern);
		}
		return false;
	}
}
