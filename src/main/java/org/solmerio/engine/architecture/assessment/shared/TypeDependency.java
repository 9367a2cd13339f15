package org.solmerio.engine.architecture.assessment.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A dependency from one element of the code to another. In a type-based architecture the elements
 * are type names, in a file-based one they are uniform paths of files. Instances are immutable.
 */
public class TypeDependency {

	/** JSON property of {@link #source}. */
	private static final String SOURCE_PROPERTY = "source";

	/** JSON property of {@link #target}. */
	private static final String TARGET_PROPERTY = "target";

	/** The element that depends on {@link #target}. */
	@JsonProperty(SOURCE_PROPERTY)
	private final String source;

	/** The element that {@link #source} depends on. */
	@JsonProperty(TARGET_PROPERTY)
	private final String target;

	/** Constructor. */
	@JsonCreator
	public TypeDependency(@JsonProperty(SOURCE_PROPERTY) String source,
			@JsonProperty(TARGET_PROPERTY) String target) {
		CCSMAssert.isNotNull(source);
		CCSMAssert.isNotNull(target);
		this.source = source;
		this.target = target;
	}

	/** Returns the element that depends on the target. */
	public String getSource() {
		return source;
	}

	/** Returns the element the source depends on. */
	public String getTarget() {
		return target;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TypeDependency)) {
			return false;
		}
		TypeDependency other = (TypeDependency) obj;
		return source.equals(other.source) && target.equals(other.target);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(source, target);
	}

	/** Returns the dependency in the form <code>source -> target</code>. */
	@Override
	public String toString() {
		return source + " -> " + target;
	}
}
