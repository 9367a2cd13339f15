package org.solmerio.engine.index.configuration.model;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for connectors using account credentials.
 */
public abstract class CredentialsBasedConnectorDescriptorBase extends ConnectorDescriptorBase
		implements ICredentialsBasedConnectorDescriptor {

	/** The account name to be used for this connector instance */
	@ConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/**
	 * The credentials for this connector. This is initialized in
	 * {@link #init(ConfigurationInitializationContext)}.
	 */
	private ExternalCredentials externalCredentials;

	/** Constructor */
	protected CredentialsBasedConnectorDescriptorBase(IConnectorEnum<?> connectorEnum,
			EConnectorType connectorType) {
		super(connectorEnum, connectorType);
	}

	/** Constructor */
	public CredentialsBasedConnectorDescriptorBase(IConnectorEnum<?> connectorEnum,
			EConnectorType connectorType, AccountCredentials accountIdentifier) {
		super(connectorEnum, connectorType);
		this.accountIdentifier = accountIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		// accountIdentifier must be set before init. The protected constructor leaves it null,
		// which makes this line throw.
		String credentialsName = accountIdentifier.getAccountIdentifier();
		// extract credentials
		try {
			// Storage failures are wrapped with the account name. A null result is reported
			// separately below as a missing account.
			externalCredentials = context.getExternalCredentialsProvider()
					.getExternalCredentials(credentialsName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(
					"Unable to load account: " + credentialsName, e);
		}

		if (externalCredentials == null) {
			throw new ProjectConfigurationException("No such account: " + credentialsName);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This template method implementation checks the configured URL and
	 * credentials by checking the URL is not empty, calling
	 * {@link #testUrlReachable(String)} to ensure the URL is working, and then
	 * delegating to {@link #validateAccountDetails(String, String, String)} for
	 * the connector-specific part of the validation.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		// Depends on init having run. Before that, externalCredentials is null and this line
		// throws.
		String url = externalCredentials.uri;
		if (shouldStripTrailingSlashFromUrl()) {
			url = StringUtils.stripSuffix(url, "/");
		}
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}

		// Reachability is checked before the account details, so an unreachable host fails with
		// "Could not connect" before any connector-specific check runs.
		testUrlReachable(url);
		validateAccountDetails(url, externalCredentials.username, externalCredentials.password);
	}

	/** Returns the currently configured account credentials. */
	protected ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/**
	 * Checks whether the given URL is reachable by connecting to it.
	 */
	protected static void testUrlReachable(String url) throws ConnectorValidationException {
		try {
			// MalformedURLException is an IOException, so a malformed URL is reported the same way
			// as an unreachable one. Only the connection is opened; no credentials are sent.
			URL testUrl = new URL(url);
			URLConnection connection = testUrl.openConnection();
			connection.connect();
		} catch (IOException e) {
			throw new ConnectorValidationException("Could not connect to: " + url, e);
		}
	}

	/**
	 * Template method that indicates whether the trailing slash should be
	 * stripped from the URL before validating it.
	 */
	protected boolean shouldStripTrailingSlashFromUrl() {
		// By default the URL is validated exactly as configured.
		return false;
	}

	/**
	 * Template method to check whether the account details are correct. This
	 * must be implemented by the specific connector.
	 *
	 * @param urlWithTrailingSlashRemoved
	 *            the project URL.
	 * @param username
	 *            the username.
	 * @param password
	 *            the password.
	 * @throws ConnectorValidationException
	 *             if the given account details are incorrect or other problems
	 *             occur.
	 */
	protected abstract void validateAccountDetails(String urlWithTrailingSlashRemoved, String username,
			String password) throws ConnectorValidationException;

	/** {@inheritDoc} */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) {
		// Usually nothing to be done here, subclasses may extend this
	}

	/** Returns the id of the account to be used for this connector instance */
	@Override
	public String getAccountIdentifier() {
		// Throws if no account was configured, i.e. accountIdentifier is null.
		return accountIdentifier.getAccountIdentifier();
	}

}
