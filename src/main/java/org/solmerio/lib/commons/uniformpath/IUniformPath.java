package org.solmerio.lib.commons.uniformpath;

import java.util.List;

/**
 * A path made of segments separated by "/". Slashes inside a segment are escaped by a preceding backslash (see
 * {@link UniformPath#escapeSegment(String)}). Either an absolute {@link UniformPath} with a type, or a
 * {@link RelativeUniformPath} that can be resolved against one.
 */
public sealed interface IUniformPath permits UniformPath, RelativeUniformPath {

	/** Returns the (escaped) segments of the path. */
	List<String> getPathSegments();
}
