package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * An interface for analyzing the content of files to determine how they
 * contribute to the module configuration of the overall project.
 * 
 */
public interface IProjectModuleAnalyzer {

	/**
	 * Filters a list of uniform paths for relevant files and returns the
	 * filtered list.
	 * 
	 * @param uniformPaths
	 *            a list of the uniform paths to filter
	 * @return the filtered list
	 */
	List<String> filterKeys(Collection<String> uniformPaths);

	/**
	 * Extracts the module configuration from the provided files. The order of
	 * the returned module configurations has to be the same as the order of the
	 * source files!
	 * 
	 * @param sourceFiles
	 *            the source files
	 * @param logger
	 *            the logger to receive errors
	 * @return a list of module configurations (one for each source file)
	 */
	List<ProjectModule> extractModules(
			List<BasicTokenElementInfo> sourceFiles, ISolmeRioLogger logger);

}
