package org.solmerio.engine.service.api.cache.etag.contributor;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;

/**
 * ETag contributor that reads the last change timestamp of the {@link LastChangeTrackingValueIndexBase}
 * used and the active branch.
 * <p>
 *     Concrete subclasses need to return the index that should be used for the information lookup
 *     by implementing the {@link #openIndex(ISolmeRioServiceInfo, ContainerRequestContext)} method.
 * </p>
 */
public abstract class IndexLastChangeContributor implements IETagContributor {

    @Override
    public String generateETagFragment(ContainerRequestContext requestContext,
                                       ISolmeRioServiceInfo serviceInfo) throws Exception {
        LastChangeTrackingValueIndexBase<?> changeTrackingValueIndexBase = openIndex(serviceInfo,
                requestContext);
        // An index that has never changed yields "-1", so it still gives a stable fragment instead
        // of failing.
        return String.valueOf(changeTrackingValueIndexBase.getLastChangeTimestamp().orElse(-1L));
    }

    /**
     * Gets a handle to the {@link LastChangeTrackingValueIndexBase} instance that should be used
     * to retrieve the last change timestamp for ETag generation.
     */
    protected abstract LastChangeTrackingValueIndexBase<?> openIndex(ISolmeRioServiceInfo serviceInfo,
                                                                 ContainerRequestContext requestContext) throws Exception;

    /**
     * Reads the timestamp query param or the latest (HEAD) of the default branch as fallback
     */
    protected static HistoryAccessOption determineHistoryOption(ISolmeRioServiceInfo serviceInfo,
                                                                ContainerRequestContext requestContext)
            throws BadRequestException, StorageException {
        // The query parameter "t" selects the commit; when present it takes precedence over the
        // default branch.
        String timestamp = requestContext.getUriInfo().getQueryParameters().getFirst("t");
        if (timestamp != null) {
            // A malformed value is rejected by parseCommit with a BadRequestException rather than
            // falling back to the branch head.
            return IndexUtils.createReadHistoryAccessOption(parseCommit(serviceInfo, timestamp));
        }
        return readDefaultBranchHead(serviceInfo);
    }

    private static CommitDescriptor parseCommit(ISolmeRioServiceInfo serviceInfo,
                                                String commitString)
            throws BadRequestException, StorageException {
        return ApiBase
                .parseCommit(commitString,
                        () -> serviceInfo.getProjectStorageSystem()
                                .openProjectIndex(CommitDescriptorIndex.class, null));
    }

    private static HistoryAccessOption readDefaultBranchHead(ISolmeRioServiceInfo serviceInfo)
            throws StorageException {
        String defaultBranchName = ApiBase
                .getDefaultBranchName(serviceInfo.getProjectStorageSystem());
        // Projects without a default branch name are read from the unbranched head.
        if (defaultBranchName != null) {
            return HistoryAccessOption.readHead(defaultBranchName);
        }
        return HistoryAccessOption.readHeadUnbranched();
    }
}
