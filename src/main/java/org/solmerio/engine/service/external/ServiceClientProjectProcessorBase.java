/*
 * Adds a project name, taken from the "name" attribute of the "project" parameter, to service
 * client processors.
 */
package org.solmerio.engine.service.external;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;

public abstract class ServiceClientProjectProcessorBase<T> extends ServiceClientProcessorBase<T> {

	@ASolmeRioFieldParameter(parameter = "project", attribute = "name", description = "The name of the Melnevo project.")
	public String projectName;

}
