/*
 * Handles REST access to a user's access key, which is kept in the global AccessKeyIndex. Get,
 * create and remove each open the index on every call. Create and remove clear the access-token
 * cache afterwards through the message broker.
 */
package org.solmerio.engine.service.authentication;

import java.util.Optional;

import javax.ws.rs.Path;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/**
 * Service providing access to the access keys of users.
 */
@Path("api/users/{user}/access-key")
public class AccessKeyService extends ApiBase implements AccessKeyServiceApi {

    /** {@inheritDoc} */
    @Override
    public String getAccessKey(String userName) throws StorageException {
        // A missing entry comes back as null and is turned into "", so callers never receive null.
        return Optional.ofNullable(getIndex().getValue(userName)).orElse("");
    }

    /** {@inheritDoc} */
    @Override
    public String createNewRandomAccessKey(String userName) throws StorageException {
        String newAccessToken = SecurityUtils.getRandomString(32);

        // setValue overwrites any existing key for this user, so the previous key no longer
        // appears in the index.
        getIndex().setValue(userName, newAccessToken);

        // The cache is cleared only after the index write returns, because a StorageException from
        // setValue skips this line.
        AuthenticationRequestHandler.clearAccessTokenCache(info.getMessageBroker());

        return newAccessToken;
    }

    /** {@inheritDoc} */
    @Override
    public void removeAccessKey(String userName) throws StorageException {
        // The cache is likewise cleared only after the removal succeeds.
        getIndex().removeValue(userName);

        AuthenticationRequestHandler.clearAccessTokenCache(info.getMessageBroker());
    }

    /** Returns the access key index. */
    private ValueIndexBase<String> getIndex() throws StorageException {
        return openGlobalIndex(AccessKeyIndex.class, null);
    }

}
