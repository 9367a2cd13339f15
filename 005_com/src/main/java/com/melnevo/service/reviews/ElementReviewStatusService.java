/*
 * Serves the review status of a single file named by the query target. It checks read permission,
 * rejects an empty target, and answers with a serialized null when the project has no
 * "review-status" index. Otherwise it looks the path up in that index at the history point the
 * query selects. A path with no entry gets a NONE status rather than null.
 */
package com.melnevo.service.reviews;

import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns the review status of a file. */
@ASolmeRioService(id = "review-status", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to retrieve the review status for a file")
public class ElementReviewStatusService extends SolmeRioServiceBase {

    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // The permission check runs before the target is validated, so a caller without read
        // access fails here even when the path is empty.
        getPermissions().checkReadCurrentProject();

        String uniformPath = query.getTarget();
        if (StringUtils.isEmpty(uniformPath)) {
            throw new BadRequestException("No uniform path provided in query");
        }

        // When the index is missing, the response carries null rather than an error or the NONE
        // default.
        if (!getServiceInfo().getProjectStorageSystem().hasIndex("review-status")) {
            return serializeObjectToHttp(null, query);
        }

        return serializeObjectToHttp(determineRating(uniformPath, query), query);
    }

    /** Retrieve the review status for the given file. */
    private ElementReviewStatus determineRating(String uniformPath, HttpQuery query)
            throws StorageException, BadRequestException {
        ElementReviewStatusIndex reviewStatusIndex =
                openProjectIndex(ElementReviewStatusIndex.class, determineHistoryOption(query));
        ElementReviewStatus reviewStatus = reviewStatusIndex.getValue(uniformPath);
        if (reviewStatus == null) {
            // The default is status NONE, a null second value and -1, so a file without an entry
            // still gets a non-null result.
            return new ElementReviewStatus(ElementReviewCommit.EReviewStatus.NONE, null, -1L);
        }
        return reviewStatus;
    }
}
