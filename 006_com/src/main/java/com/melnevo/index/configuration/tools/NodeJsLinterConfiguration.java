package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Base class for Node.js Linter configurations (i.e. ESLint, stylelint)
 */
public abstract class NodeJsLinterConfiguration extends ToolConfigurationBase {

	/** Constructor. */
	protected NodeJsLinterConfiguration(EAnalysisTool tool, String categoryName, String descriptionsPath,
			String mappingsFile) throws ProjectConfigurationException {
		super(tool, categoryName, descriptionsPath, mappingsFile, "");
	}

	/**
	 * Checks if node.js is available at the command line and throws a {@link ProjectConfigurationException} if not.
	 */
	protected static void checkNodeJsAvailable() throws ProjectConfigurationException {
		// Node counts as available only if it exits with 0 and prints a version starting with "v",
		// such as "v18.0.0".
		Predicate<ProcessUtils.ExecutionResult> availabilityPredicate = result -> result.getReturnCode() == 0
				&& result.getStdout().startsWith("v");
		AnalysisToolsConfigurationUtils.checkProgramAvailability("node", null, availabilityPredicate, false, false);
	}

}
