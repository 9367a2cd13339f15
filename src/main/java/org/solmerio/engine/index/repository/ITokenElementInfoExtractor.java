package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * Interface for classes that can extract the basic token element information
 * for source files.
 */
public interface ITokenElementInfoExtractor {

	/**
	 * Returns <code>true</code> if this extractor is capable of extracting
	 * information from the given source file.
	 */
	boolean canExtractFromSourceFile(ELanguage language, byte[] content,
			String path, ISolmeRioLogger logger) throws SolmeRioException;

	/**
	 * Returns basic information about all token elements in the given file.
	 */
	BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content,
			String path, ISolmeRioLogger logger) throws SolmeRioException;

}
