package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * This interface defines method to extract the dependencies of a single element.
 */
public interface IDependencyExtractor {

	/**
	 * Extract a list of dependencies the file has.
	 * 
	 * @param file
	 *            The file to extract the dependencies from.
	 * @param lookupEnvironment
	 *            environment of all types known to this project.
	 * @param logger
	 *            Logger
	 * @return A list of dependencies, one entry per type.
	 */
	List<TypeDependencies> extractDependencies(TokenElementInfo file,
			DependencyExtractionIndexes dependencyExtractionIndexes,
			ITypeLookupEnvironment lookupEnvironment, DependencyExtractionSettings extractionSettings, ISolmeRioLogger logger)
			throws SolmeRioException;

}
