package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A uniform path without type, made of escaped segments, that is resolved against a {@link UniformPath} (see
 * {@link UniformPath#resolve(RelativeUniformPath)}). Its string form is the segments separated by "/". Instances are
 * immutable.
 */
public final class RelativeUniformPath implements IUniformPath, Serializable {

	private static final long serialVersionUID = 1L;

	/** The escaped segments (unmodifiable). */
	private final List<String> segments;

	private RelativeUniformPath(List<String> segments) {
		this.segments = List.copyOf(segments);
		this.segments.forEach(UniformPath::checkSegment);
	}

	/** Creates a relative path from the given (already escaped) segments. */
	public static RelativeUniformPath of(List<String> segments) {
		return new RelativeUniformPath(segments);
	}

	/**
	 * Returns this path with the given suffix appended. The suffix is an escaped path string, so it adds one segment
	 * per unescaped "/"-separated part.
	 */
	public RelativeUniformPath addSuffix(String suffix) {
		List<String> newSegments = new ArrayList<>(segments);
		newSegments.addAll(UniformPath.splitSegments(suffix, false));
		return new RelativeUniformPath(newSegments);
	}

	/** Returns the escaped segments. */
	@Override
	public List<String> getPathSegments() {
		return segments;
	}

	/** Returns the segments joined by "/". */
	@Override
	public String toString() {
		return String.join(UniformPath.SEPARATOR, segments);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RelativeUniformPath that && segments.equals(that.segments);
	}

	@Override
	public int hashCode() {
		return segments.hashCode();
	}
}
