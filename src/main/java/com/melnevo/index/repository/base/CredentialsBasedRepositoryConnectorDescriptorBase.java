package com.melnevo.index.repository.base;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class to be used for all descriptors of repository connectors whose
 * credentials are configured via an account.
 */
public abstract class CredentialsBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase
		implements ICredentialsBasedConnectorDescriptor {

	/** The account for this connector. The URL and credentials will be copied from the account. */
	@ConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** The suffix to append to the base URL of the repository. */
	@ConfigExposed(name = "Path suffix", description = "The suffix to append to the base URL of the repository.")
	protected String pathSuffix = "";

	/**
	 * The actual base URL of the repository. This will be initialized from the
	 * account during {@link #init(ConfigurationInitializationContext)}
	 */
	protected String url = null;

	/**
	 * The actual user name credential. This will be initialized from the account
	 * during {@link #init(ConfigurationInitializationContext)}.
	 */
	protected String username = null;

	/**
	 * The actual password credential. This will be initialized from the account
	 * during {@link #init(ConfigurationInitializationContext)}.
	 */
	protected String password = null;

	/** Config key for the path-suffix, for use in error messages */
	public static final String PATH_SUFFIX_OPTION = "Path suffix";

	/** Error message used when an external accounts can't be found */
	public static final String EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE = "External accounts not found: ";

	/** Constructor */
	protected CredentialsBasedRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
																String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		try {
			String credentialsName = accountIdentifier.getAccountIdentifier();
			ExternalCredentials externalCredentials;
			externalCredentials = context.getExternalCredentialsProvider().getExternalCredentials(credentialsName);

			if (externalCredentials == null) {
				throw new ProjectConfigurationException(EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE + credentialsName);
			}

			// The account URI is stored first so that handlePathSuffix can append the suffix to
			// it; on return url already holds base plus suffix.
			url = externalCredentials.uri;
			handlePathSuffix();
			username = externalCredentials.username;
			password = externalCredentials.password;
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Error initializing account based repository from account "
					+ accountIdentifier.getAccountIdentifier() + ": " + e.getMessage(), e);
		}
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		trigger.addBlockParameter("account-identifier", accountIdentifier.getAccountIdentifier());
		trigger.addBlockParameter("path-suffix", pathSuffix);
		super.setCommonParameters(trigger, proxy);
	}

	/** Handles {@link #pathSuffix} and re-initializes url accordingly. */
	protected void handlePathSuffix() {
		// Not idempotent: each call appends pathSuffix again, so calling it twice after init
		// yields "base/suffix/suffix".
		url = getConcatenatedUrl();
	}

	/** Returns the concatenated URL, i.e. the base URL from the account and the path suffix. */
	private String getConcatenatedUrl() {
		return concatenateAllNonEmpty(url, pathSuffix);
	}

	/** Concatenates the given strings with a &quot;/&quot; delimiter. Ignores all empty strings. */
	protected static String concatenateAllNonEmpty(String... itemsToConcatenate) {
		return concatenateAllNonEmpty(Arrays.asList(itemsToConcatenate));
	}

	/** Concatenates the given strings with a &quot;/&quot; delimiter. Ignores all empty strings. */
	private static String concatenateAllNonEmpty(List<String> itemsToConcatenate) {
		// Null and empty items are dropped, so no doubled or leading "/" comes from a blank suffix
		// or a null url.
		itemsToConcatenate = CollectionUtils.filter(itemsToConcatenate, item -> !StringUtils.isEmpty(item));
		if (itemsToConcatenate.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Every item except the last gets a trailing "/" if it lacks one; the last is appended as
		// is. Example: "a/", "b", "c" give "a/b/c".
		for (int i = 0; i < itemsToConcatenate.size() - 1; i++) {
			sb.append(StringUtils.ensureEndsWith(itemsToConcatenate.get(i), "/"));
		}
		sb.append(CollectionUtils.getLast(itemsToConcatenate));
		return sb.toString();
	}

	/**
	 * Validates the URL and, for http(s) and file URLs, checks that the
	 * repository can be reached.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		URI parsedUrl = validateUrl();
		// getScheme is non-null here because validateUrl either found a scheme or substituted the
		// fallback protocol. Schemes other than http, https and file get no reachability check.
		if (parsedUrl.getScheme().equals("http") || parsedUrl.getScheme().equals("https")) {
			validateHttpConnection();
		} else if (parsedUrl.getScheme().equals("file")) {
			validateFileConnection(parsedUrl);
		}
	}

	/**
	 * Runs through common URL validation checks.
	 * Override this method if the protocol is another one, or if it's a non-URL reference to the repository.
	 *
	 * @return The validated the URL information.
	 * @throws ConnectorValidationException If the URL is not valid.
	 */
	protected URI validateUrl() throws ConnectorValidationException {
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Repository URL can't be empty or only whitespace.");
		}
		URI parsedUrl = validateUrlFormat();
		// A URL without scheme is only accepted when the subclass provides a fallback protocol;
		// otherwise useFallbackProtocol throws.
		if (parsedUrl.getScheme() == null) {
			parsedUrl = useFallbackProtocol(parsedUrl);
		}
		String protocol = parsedUrl.getScheme();
		if (!validUrlProtocol().test(protocol)) {
			throw new ConnectorValidationException("Invalid URL protocol '" + protocol + "'.");
		}
		// Catches inputs such as "https:" whose scheme is present but nothing follows it.
		if (parsedUrl.getSchemeSpecificPart().isEmpty()) {
			throw new ConnectorValidationException("Invalid empty URL path in '" + url + "'.");
		}
		return parsedUrl;
	}

	/** Try to parse the URL, even if the protocol is missing. */
	protected URI validateUrlFormat() throws ConnectorValidationException {
		return validateUrlFormat(UrlUtils.ensureParseable(url));
	}

	/** Try to parse the URL. */
	private static URI validateUrlFormat(String url) throws ConnectorValidationException {
		try {
			return UrlUtils.convertUriFromUrl(url);
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Invalid URL format.", e);
		}
	}

	/**
	 * Fix the URL by applying the fallback protocol.
	 *
	 * @throws ConnectorValidationException If the protocol could not be added.
	 */
	private URI useFallbackProtocol(URI uriWithoutProtocol) throws ConnectorValidationException {
		// Only called when getScheme is null, so a relative URI is a precondition.
		if (uriWithoutProtocol.isAbsolute()) {
			throw new AssertionError("Attempting to apply the fallback protocol to an absolute URI.");
		}
		String msg = "The URL '" + uriWithoutProtocol + "' is missing a protocol.";
		String fallbackProtocol = fallbackUrlProtocol().orElseThrow(() -> new ConnectorValidationException(msg));
		// The five-argument URI constructor treats a null authority as absent; an empty string is
		// passed instead so that the path gets a "//" prefix.
		String authority = uriWithoutProtocol.getAuthority();
		if (authority == null) {
			authority = "";
		}
		String path = uriWithoutProtocol.getPath();
		String query = uriWithoutProtocol.getQuery();
		String fragment = uriWithoutProtocol.getFragment();
		try {
			uriWithoutProtocol = new URI(fallbackProtocol, authority, path, query, fragment);
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Invalid URL format.", e);
		}
		// Side effect: url is rewritten with the fallback scheme, so later connection checks and
		// getRepositoryUrl use the completed URL.
		url = uriWithoutProtocol.toString();
		return uriWithoutProtocol;
	}

	/** Accepts the URL protocol. Any protocol by default. */
	protected Predicate<String> validUrlProtocol() {
		return p -> true;
	}

	/** Return the fallback URL protocol, if any. */
	protected Optional<String> fallbackUrlProtocol() {
		return Optional.empty();
	}

	/** Tries to connect to the URL. */
	protected void validateHttpConnection() throws ConnectorValidationException {
		try {
			HttpClientUtils.checkHttpConnection(url);
		} catch (UnknownHostException e) {
			throw new ConnectorValidationException("Unknown host '" + url + "'. Is the URL correct?", e);
		} catch (IOException e) {
			throw new ConnectorValidationException("Could not connect to " + url + ". Reason: " + e.getMessage(), e);
		}
	}

	/** Checks to see that the path exists, is readable and is a directory (files aren't supported). */
	protected void validateFileConnection(URI parsedUrl) throws ConnectorValidationException {
		// Path.of throws IllegalArgumentException, not a validation exception, for file URIs that
		// have an authority, query or fragment.
		Path path = Path.of(parsedUrl);
		path = path.toAbsolutePath();
		// notExists is false when existence cannot be determined; the later readability check then
		// rejects such paths.
		if (Files.notExists(path)) {
			throw new ConnectorValidationException("Path '" + path + "' does not exist.");
		}
		if (!Files.isDirectory(path)) {
			throw new ConnectorValidationException("Path '" + path + "' is not a directory.");
		}
		if (!Files.isReadable(path)) {
			throw new ConnectorValidationException("Path '" + path + "' is not readable.");
		}
	}

	/** Returns the path suffix that is appended to the base URL of the repository. */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** Returns the URL including the path suffix. */
	@Override
	public String getRepositoryUrl() {
		// After init url already contains the suffix, so it is returned as is.
		return url;
	}

	/** Setter for tests. */
	@VisibleForTesting
	public void setAccountIdentifierForTesting(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Setter for tests. Ignores null. */
	@VisibleForTesting
	public void setPathSuffixForTesting(String pathSuffix) {
		// Keeps the "" default so that concatenation never receives a null suffix from tests.
		if (pathSuffix != null) {
			this.pathSuffix = pathSuffix;
		}
	}

	/**
	 * Gets the identifier of the account from which the repository base url, username and password are taken.
	 * Note: This is NOT the identifier of the connector.
	 */
	public String getAccountIdentifier() {
		return accountIdentifier.getAccountIdentifier();
	}
}
