package org.solmerio.engine.index.repository.base;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An abstract base class for descriptors of repositories that use some kind of credentials. Handles the base
 * functionality of having an URL, a path suffix and credentials related to the url.
 * 
 */
public abstract class CredentialsBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase
		implements
			ICredentialsBasedConnectorDescriptor {

	/**
	 * Name of the option holding the path suffix.
	 */
	public static final String PATH_SUFFIX_OPTION = "Path suffix";

	/** The credentials of the account, used for connection. */
	@ConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/**
	 * Additional suffix that is appended to the repository url when creating the connection.
	 */
	@ConfigExposed(name = PATH_SUFFIX_OPTION, description = "The suffix to append to the base URL of the repository.")
	protected String pathSuffix = "";

	/**
	 * The url for the repository. Initialize with null to indicate no value given. Will be set in the
	 * {@link #init(ConfigurationInitializationContext)} method.
	 */
	protected String url = null;

	/**
	 * The username for the repository. Initialize with null to indicate no value given. Will be set in the
	 * {@link #init(ConfigurationInitializationContext)} method.
	 */
	protected String username = null;

	/**
	 * The password for the repository. Initialize with null to indicate no value given. Will be set in the
	 * {@link #init(ConfigurationInitializationContext)} method.
	 */
	protected String password = null;

	/** Constructor */
	protected CredentialsBasedRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
			String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	/**
	 * Initializes the repository. This mainly consists of retrieving the credentials from the context and calculation
	 * of the url.
	 */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		try {
			// This fails with a NullPointerException if no account has been configured.
			String credentialsName = accountIdentifier.getAccountIdentifier();
			ExternalCredentials externalCredentials = context.getExternalCredentialsProvider()
					.getExternalCredentials(credentialsName);
			if (externalCredentials == null) {
				throw new ProjectConfigurationException("External credentials not found: " + credentialsName);
			}

			url = externalCredentials.uri;
			// The suffix must be joined after the url is read from the credentials, because it
			// works on the current url field.
			handlePathSuffix();
			username = externalCredentials.username;
			password = externalCredentials.password;
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Error initializing account based repository from account "
					+ accountIdentifier.getAccountIdentifier() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Sets common parameters used by all repositories, i.e. the account credentials and the path suffix, in addition
	 * to those of the super class.
	 */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// The parameter names must match the "auth" and "suffix" parameters that the connectors
		// read.
		trigger.addBlockParameter("auth.account-credentials", accountIdentifier.getAccountIdentifier());
		trigger.addBlockParameter("suffix.url-suffix", pathSuffix);
		super.setCommonParameters(trigger);
	}

	/**
	 * Adds the url suffix to the url
	 */
	protected void handlePathSuffix() {
		this.url = getConcatenatedUrl();
	}

	/**
	 * Concatenates and returns the url and suffix.
	 */
	private String getConcatenatedUrl() {
		return concatenateAllNonEmpty(this.url, this.pathSuffix);
	}

	/**
	 * Concatenates all non-empty items to a single string separated by "/".
	 */
	protected static String concatenateAllNonEmpty(String... itemsToConcatenate) {
		return concatenateAllNonEmpty(Arrays.asList(itemsToConcatenate));
	}

	/**
	 * Concatenates all non-empty items to a single string separated by "/". The output of this function for an all empty
	 * list will be "". This is also the output for a singleton list with a "" as element.
	 */
	private static String concatenateAllNonEmpty(List<String> itemsToConcatenate) {
		// Remove all empty items
		itemsToConcatenate = CollectionUtils.filter(itemsToConcatenate, item -> !StringUtils.isEmpty(item));

		if (itemsToConcatenate.size() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < itemsToConcatenate.size() - 1; i++) {
			// A slash is added only when one is missing, so "a/" and "b" give "a/b" rather than
			// "a//b".
			sb.append(StringUtils.ensureEndsWith(itemsToConcatenate.get(i), "/"));
		}

		// Append last element without ensuring if it ends with separator
		sb.append(CollectionUtils.getLast(itemsToConcatenate));
		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Repository url can't be empty or only whitespace.");
		}

		// Only try to connect with HTTP(s) protocol, because otherwise Java cannot connect
		// with non-parameterized URLs (e.g. svn+ssh://host/path)
		try {
			// The connection is only checked for http or https urls. Other schemes pass this check
			// without any network access.
			if (StringUtils.startsWithOneOf(url, "http://", "https://")) {
				URL testUrl = new URL(url);
				URLConnection connection = testUrl.openConnection();
				connection.connect();
			}
		} catch (IOException e) {
			throw new ConnectorValidationException("Could not connect to " + url + ". Reason: " + e.getMessage(), e);
		}
	}

	/** Returns the path suffix. */
	public String getPathSuffix() {
		return this.pathSuffix;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRepositoryUrl() {
		// After init the url already carries the suffix, so it is returned as is.
		return url;
	}

	/** Sets the account identifier. Only for testing. */
	public void setAccountIdentifierForTesting(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Sets the path suffix if it is not null. Only for testing. */
	public void setPathSuffixForTesting(String pathSuffix) {
		if (pathSuffix != null) {
			this.pathSuffix = pathSuffix;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAccountIdentifier() {
		return accountIdentifier.getAccountIdentifier();
	}
	
}
