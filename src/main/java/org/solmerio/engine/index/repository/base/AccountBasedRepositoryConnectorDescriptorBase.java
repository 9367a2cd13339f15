package org.solmerio.engine.index.repository.base;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for connector descriptors to known APIs
 */
public abstract class AccountBasedRepositoryConnectorDescriptorBase extends
		RepositoryConnectorDescriptorBase {

	/** The account identifier */
	@AConfigExposed(name = "Account", 
			description = "The account for this connector.")
	private AccountCredentials accountIdentifier;
	
	/**
	 * The suffix to append to the base URL. This may be used to restrict the
	 * repository to a path within the repository.
	 */
	@AConfigExposed(name = "Path suffix", 
			description = "The suffix to append to the base URL of the repository.")
	protected String pathSuffix;
	
	/** Constructor. */
	protected AccountBasedRepositoryConnectorDescriptorBase(String name, 
			String url, String description, AccountCredentials credentials, 
			String pathSuffix) {
		super(name, url, description);
		this.accountIdentifier = credentials;
		// A null suffix becomes empty, so getConcatenatedUrl treats absent and empty suffixes
		// alike.
		if (pathSuffix == null) {
			pathSuffix = "";
		}
		this.pathSuffix = pathSuffix;
	}

	/** The url of the forge for building repository urls */
	protected String url = null;
	/** The username of the authentication credentials */
	protected String username = null;
	/** The password of the authentication credentials */
	protected String password = null;

	/** {@inheritDoc} */
	@Override
	public void init(ServerOptionIndex serverOptionIndex)
			throws ProjectConfigurationException {
		try {
			AccountCredentialsOption credentialsOption = ServerOptionRegistry
					.getInstance().getServerMultiOption("account.credentials",
							accountIdentifier.getAccountIdentifier(), AccountCredentialsOption.class,
									serverOptionIndex);
			// A null option fails this assertion instead of producing a
			// ProjectConfigurationException.
			CCSMAssert.isNotNull(credentialsOption, "Expected registered option: account.credentials");

			// An empty URL is reported as a missing account, since both look the same here.
			if (StringUtils.isEmpty(credentialsOption.url)) {
				throw new ProjectConfigurationException("Repository account '"
						+ accountIdentifier.getAccountIdentifier() + "'" + " does not exist or has empty URL");
			}

			// The base URL must be assigned before handlePathSuffix, because the default hook
			// reads url to append the suffix.
			url = credentialsOption.url;
			handlePathSuffix();
			username = credentialsOption.username;
			password = credentialsOption.password;
		} catch (StorageException e) {
			throw new ProjectConfigurationException(
					"Error initializing account based repository from account "
							+ accountIdentifier.getAccountIdentifier() + ": " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		// The identifier is passed to the trigger under the name matching the connector's "auth"
		// parameter and its "account-credentials" attribute.
		trigger.addBlockParameter("auth.account-credentials", accountIdentifier.getAccountIdentifier());
		super.setCommonParameters(trigger);
	}

	/**
	 * This hook allows special handling of a path suffix of the URL. Subclasses
	 * may override this to handle the full URL, i.e., all but scope elements,
	 * by themselves.
	 * 
	 * The default implementation just concatenates the URL with the path suffix,
	 * if it exists.
	 */
	protected void handlePathSuffix() {
		url = getConcatenatedUrl();
	}
	
	/**  Returns the concatenation of base {@link #url} and {@link #pathSuffix} */
	private String getConcatenatedUrl() {
		// this actually is a UNIX path
		if (StringUtils.isEmpty(pathSuffix)) {
			// With no suffix the URL is returned as is, without adding a trailing slash.
			return url;
		}
		return StringUtils.ensureEndsWith(url, "/") + StringUtils.stripPrefix(pathSuffix, "/");
	}
	
	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// Base validation runs first, so its errors take precedence over URL errors.
		super.validate();

		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}
		try {
			// Only http and https URLs are probed. connect() opens a real network connection, so
			// validation can block or fail on an unreachable host. Other schemes only need to be
			// non-empty.
			if (StringUtils.startsWithOneOf(url, "http://", "https://")) {
				URL testUrl = new URL(url);
				URLConnection connection = testUrl.openConnection();
				connection.connect();
			}
		} catch (IOException e) {
			throw new ConnectorValidationException("Could not connect to " + url + ". Reason: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the path suffix.
	 */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getRepositoryUrl() {
		return url;
	}
}
