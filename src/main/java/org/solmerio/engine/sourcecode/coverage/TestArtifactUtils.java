package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Utility methods for test-related artifacts. */
public class TestArtifactUtils {

	/**
	 * Checks if the provided path is a test execution path, i.e. starts with
	 * -test-execution-.
	 */
	public static boolean isTestExecutionArtifact(String path) {
		// The separator is part of the check, so the bare prefix alone does not match.
		return path.startsWith(UniformPath.EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR);
	}

}
