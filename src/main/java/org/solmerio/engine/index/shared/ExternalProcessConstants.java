package org.solmerio.engine.index.shared;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Interface for definitions that are related to external process outputs (e.g.,
 * test execution, access logs).
 */
public interface ExternalProcessConstants {

	/** The name of the folder hosting all external process outputs. */
	String PROCESS_PATH_NAME = UniformPath.EType.NON_CODE.getPrefix();

	/**
	 * The uniform path prefix for all external process outputs.
	 */
	String PROCESS_PATH_PREFIX = PROCESS_PATH_NAME + UniformPathUtils.SEPARATOR;
}
