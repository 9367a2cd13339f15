package org.solmerio.engine.service.external;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;

/**
 * Base class for processors that communicate with a service.
 * 
 * @param <T>
 *            the return type of the processor.
 */
public abstract class ServiceClientProcessorBase<T> extends SolmeRioProcessorBase {

	/** The client used for service calls. */
	protected final ServiceClient client = new ServiceClient();

	/** Connection settings */
	protected ServerDetails serverDetails;

	/**
	 * Sets the Melnevo connection details (web service url, username,
	 * password and timeout)
	 */
	@ASolmeRioParameter(name = "server", minOccurrences = 1, maxOccurrences = 1, description = "Sets the connection details of the Melnevo server.")
	public void setServerDetails(
			@ASolmeRioAttribute(name = "url", description = "The url of the server") String url,
			@ASolmeRioAttribute(name = "username", description = "The user to use for the upload.") String user,
			@ASolmeRioAttribute(name = "password", description = "The user's password or API token.") String password,
			@ASolmeRioAttribute(name = "timeout", defaultValue = "600", description = "The connection timeout in seconds.") int timeoutSeconds) {
		// No URL check happens here; a bad address only shows up when process() tests the
		// connection.
		this.serverDetails = new ServerDetails(url, user, password, timeoutSeconds);
	}

	/**
	 * Makes a {@link ServiceClient} call. It checks the connection and calls
	 * {@link ServiceClientProcessorBase#processWithServiceClient} to do the
	 * actual work.
	 */
	@Override
	public T process() throws SolmeRioException {
		try {
			// The connection is checked first so that unreachable servers give a settings hint
			// rather than a failure deep inside a subclass call.
			if (!ServiceClient.canConnect(serverDetails)) {
				throw new SolmeRioException("Connection failed. Please check connection settings.");
			}

			return processWithServiceClient();
		} catch (ServiceCallException e) {
			// Service call failures are wrapped so callers only need to handle SolmeRioException,
			// keeping the original as cause.
			throw new SolmeRioException("Service call failed. " + e.getMessage(), e);
		}
	}

	/** Implementation that has access to a {@link ServiceClient} to use. */
	protected abstract T processWithServiceClient() throws ServiceCallException, SolmeRioException;

}
