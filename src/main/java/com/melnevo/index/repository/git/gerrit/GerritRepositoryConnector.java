/*
 * Builds a Gerrit repository connection from processor parameters. Field parameters and any number
 * of cookie entries are filled in first; createConnection then rejects an empty project name,
 * resolves the base URL from the external credentials and passes everything to
 * GerritRepositoryConnection. That connection appends the project name to the base URL to get the
 * clone URL, and it keeps the base URL itself for the Gerrit REST calls.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioProcessor(description = "Creates a Gerrit repository connection.")
public class GerritRepositoryConnector extends GitRepositoryConnector {

    public static final String MINIMUM_CREATION_DATE_OR_REVISON_PARAMETER_NAME = "minimum-creation-date-and-revision";

    /** Parameter and attribute names for the Gerrit project name. */
    public static final String GERRIT_PROJECT_PARAMETER_NAME = "gerrit";
    public static final String GERRIT_PROJECT_ATTRIBUTE_NAME = "project";

    /**
     * Required in practice: createConnection throws if it is empty.
     */
    @ASolmeRioFieldParameter(parameter = GERRIT_PROJECT_PARAMETER_NAME, attribute = GERRIT_PROJECT_ATTRIBUTE_NAME, description =
            "The name of the Gerrit project to analyze.")
    public String projectName;

    /**
     * Optional; when empty, the connection computes no minimum creation timestamp, so changes are
     * not filtered by creation date and the first import queries by date range instead of fetching
     * all open changes.
     */
    @ASolmeRioFieldParameter(parameter = MINIMUM_CREATION_DATE_OR_REVISON_PARAMETER_NAME, attribute = "value", optional = true)
    public String minimumCreationDateOrRevision;

    /**
     * The read timeout in seconds for the REST client.
     */
    @ASolmeRioFieldParameter(parameter = "read", attribute = "timeout", optional = true, description = "Read timeout (seconds, default = 360).")
    public int readTimeoutSeconds = 360;

    /**
     * Indicates how ref based incremental synchronization should be batched.
     */
    @ASolmeRioFieldParameter(parameter = "ref-batches", attribute = "value", optional = true)
    public int numberOfRefBatches = 1;

    /**
     * When this is omitted, the REST client uses basic authentication.
     */
    @ASolmeRioFieldParameter(parameter = "authentication", attribute = "mode", optional = true, description = "Read timeout (seconds, default = 300).")
    public ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

    /** List of cookie strings. */
    private final List<String> cookieStringList = new ArrayList<>();

    @Override
    public IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
       // Credentials supply the URI, user name and password, which serve both the Git clone and
       // the REST client.
       ExternalCredentials externalCredentials = getExternalCredentials();

        if (StringUtils.isEmpty(projectName)) {
            throw new RepositoryException("No project given, cannot create Gerrit connection!");
        }

        try {
            // A URISyntaxException here comes from the constructor, which builds the clone URL by
            // appending the project name to the base URL.
            return new GerritRepositoryConnection(connectionIdentifier, defaultBranchName,
                    codePatternSupport, startDateOrRevision, endDateOrRevision,
                    branchingEnabled, branchPatternSupport,
                    getRepositoryURL(externalCredentials, pathSuffix), externalCredentials.username, externalCredentials.password,
                    getWorkingDirectory(), projectId, projectName, gitInfoIndex, includeSubModules,
                    subModuleRecursionDepth, numberOfRefBatches, getPrivateKeyOption(), authenticationMode,
                    readTimeoutSeconds, cookieStringList, minimumCreationDateOrRevision, logger);
        } catch (URISyntaxException e) {
            throw new RepositoryException("Could not create Git repository connection", e);
        }

    }

    /** Adds a cookie. */
    @ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
    public void addCookie(@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed")
                                  String cookieString) {
        // The list object itself is handed to the connection, so cookies are kept in the order
        // they were added.
        cookieStringList.add(cookieString);
    }

    public static URI getRepositoryURL(ExternalCredentials externalCredentials,
                                       String pathSuffix) throws RepositoryException {
        URI baseUrl = GitRepositoryConnector.getRepositoryURL(
                externalCredentials.uri, pathSuffix);
        String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");
        try {
            return new URI(projectUrl);
        } catch (URISyntaxException e) {
            // This wraps a parse failure of the base URL together with the slash that was added.
            throw new RepositoryException(e);
        }
    }

}
