/*
 * Returns repository log entries for the commits named in a request, optionally limited to entries
 * where the current user was the committer. process stores the privacy flag in an instance field
 * and then delegates to the base class. getResults reads that field, so the flag must be set
 * before results are computed. An empty commit list reads entries over the widest time span;
 * otherwise the base class supplies the entries. Null entries are then dropped, the privacy filter
 * is optionally applied, and user names are resolved through an alias lookup.
 */
package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.base.ICommitAssociationIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;

/**
 * Service to retrieve repository log entries.
 */
@ASolmeRioService(id = "repository-log-list/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns repository log entries for given commits.")
@ASolmeRioServiceMethodDocs({
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
                returnValue = "List<RepositoryLogEntry>",
                description = RepositoryLogListingService.COMMIT_DESCRIPTION_TEXT),
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.POST,
                returnValue = "List<RepositoryLogEntry>",
                description = "Returns all repository log entries for the commits given in the POST data. "
                        + RepositoryLogListingService.COMMIT_DESCRIPTION_TEXT) })
@ASolmeRioServiceParameterDoc(name = RepositoryLogListingService.PRIVACY_AWARE_PARAMETER,
        description = RepositoryLogListingService.PRIVACY_AWARE_PARAMETER_DOC,
        methods = { EHttpMethod.GET, EHttpMethod.POST }, required = false)
public class RepositoryLogListingService extends
        CommitAssociationIndexQueryServiceBase<RepositoryLogEntry> {

    /** Doc text describing commit parameters. */
    protected static final String COMMIT_DESCRIPTION_TEXT =
            "A commit is identified as branch1@timestamp1"
                    + "All timestamps are interpreted as milliseconds since 1970. "
                    + "If no commits are provided, all log entries are returned. "
                    + "Commits are separated by comma.";

    /** Parameter that controls data privacy aware. */
    public static final String PRIVACY_AWARE_PARAMETER = "privacy-aware";

    /** Constant for parameter documentation. */
    public static final String PRIVACY_AWARE_PARAMETER_DOC =
            "Optional parameter that controls whether only repository log \tentries are returned where the current user was the committer. "
                    + "This defaults to false.";

    /** If true then only show user's own log entries. */
    private boolean isPrivacyAware;

    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // getResults receives only commit descriptors, so the flag travels through this field. It
        // is reassigned on every request, so a value from an earlier query is overwritten before
        // any results are built.
        isPrivacyAware = query.getBooleanParameter(PRIVACY_AWARE_PARAMETER);
        return super.process(query);
    }

    /** {@inheritDoc} */
    @Override
    protected ICommitAssociationIndex<RepositoryLogEntry> getIndex() throws StorageException {
        return openProjectIndex(RepositoryLogIndex.class, null);
    }

    /** {@inheritDoc} */
    @Override
    protected List<RepositoryLogEntry> getResults(List<CommitDescriptor> parameters)
            throws StorageException {
        List<RepositoryLogEntry> result;
        if (parameters.isEmpty()) {
            // An empty commit list means all entries, so the index is queried from 1 up to
            // Long.MAX_VALUE, covering every positive timestamp.
            result = getIndex().getEntries(1, Long.MAX_VALUE);
        } else {
            result = super.getResults(parameters);
        }
        // Null entries are removed here, so the privacy filter and user resolution that follow
        // only receive real entries.
        result.removeIf(Objects::isNull);
        // Apply data privacy filter
        if (isPrivacyAware) {
            // This filter runs only when privacy-aware was requested, using the current
            // permissions and user, and a fresh alias lookup built from the global storage system.
            result = RepositoryLogFileUtils.applyDataPrivacyFilterToLog(result,
                    getGlobalStorageSystem(),
                    getPermissions(), getUser(), UserAliasLookup.createInstance(
                            getGlobalStorageSystem()));
        }
        // A separate alias lookup resolves the users of whatever entries remain after filtering,
        // and the resolved entries are copied into a new ArrayList before being returned.
        UserAliasLookup aliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
        return new ArrayList<>(UserResolveUtils
                .resolveRepositoryLogEntryUsers(result, aliasLookup));
    }
}
