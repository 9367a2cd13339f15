/*
 * Lists the branches of a Bitbucket Cloud repository for the generic git branch retriever. On each
 * fetch it builds a client helper from the inherited repository name or path suffix and the two
 * global indexes, and obtains an installation token from it. It then passes that token, with the
 * fixed user name x-token-auth, to the inherited git branch listing for a URI under the
 * bitbucket.org host. The credentials and connector configuration arguments are not read.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Version of {@link GitBranchRetriever} for Bitbucket Cloud
 */
public class BitbucketCloudGitBranchRetriever extends GitBranchRetriever {

    private final BitbucketCloudInstallationIndex bitbucketCloudIndex;
    private final AccessTokenIndex accessTokenIndex;

    public BitbucketCloudGitBranchRetriever(BitbucketCloudInstallationIndex bitbucketCloudIndex, AccessTokenIndex accessTokenIndex, ServerOptionIndex serverOptionIndex, String repositoryDescription) {
        super(serverOptionIndex, repositoryDescription);
        this.bitbucketCloudIndex = bitbucketCloudIndex;
        this.accessTokenIndex = accessTokenIndex;
    }

    @Override
    public Collection<String> fetchBranches(
            ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration) throws ServiceException {
        // Git failures become a bad request and storage failures an internal error. Client call
        // failures keep their original status code through an anonymous ServiceException subclass.
        try {
            BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper(repositoryNameOrPathSuffix, bitbucketCloudIndex, accessTokenIndex);
            // The URI joins the Bitbucket host with the configured repository name or path suffix,
            // and the token travels with x-token-auth rather than a per-user login.
            return getGitBranches(getRepositoryUri("https://bitbucket.org", repositoryNameOrPathSuffix).toString(), "x-token-auth", clientHelper.createClient().getInstallationToken());
        } catch (GitAPIException e) {
            throw new BadRequestException(e.getMessage(), e);
        } catch (StorageException e) {
            throw new InternalServiceException(e.getMessage(), e);
        } catch (ServiceCallException e) {
            throw new ServiceException(e.getMessage(), e, e.getStatusCode()) {
            };
        }
    }
}
