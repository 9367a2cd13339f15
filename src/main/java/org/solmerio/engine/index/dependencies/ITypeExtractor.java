package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.type.Type;

/**
 * This interface defines method to extract the types a file declares.
 */
public interface ITypeExtractor {

	/**
	 * Extract a list of types a file declares.
	 * 
	 * @param uniformPath
	 *            the uniform path of the file.
	 * @return A list of types.
	 */
	List<Type> extractTypes(String uniformPath, String content) throws SolmeRioException;
}
