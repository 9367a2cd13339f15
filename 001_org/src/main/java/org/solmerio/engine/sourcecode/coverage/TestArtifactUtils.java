package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Utility functions for test artifacts. */
public class TestArtifactUtils {

	/** Checks whether the object at the given location is a test artifact. */
	public static boolean isTestArtifact(String path) {
		// A null path throws NullPointerException.
		return path.startsWith(UniformPath.EType.TEST.getPrefix());
	}

}
