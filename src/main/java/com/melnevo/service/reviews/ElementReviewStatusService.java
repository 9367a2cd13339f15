/*
 * Answers a project-scoped request for the review status of one element path taken from the query
 * target, after a read-permission check on the current project. An empty target is rejected as a
 * bad request. If the project storage has no "element-review-uploads" index, a serialized null is
 * returned without opening the status index. Otherwise the status comes from
 * ElementReviewStatusIndex, with a NONE placeholder for paths that have no entry.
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

/**
 * Returns the current {@link ElementReviewStatus} for a single element.
 */
@ASolmeRioService(id = "review-status", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Allows to retrieve the review status for a file")
public class ElementReviewStatusService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any query parsing, so a caller without read access is refused even when the
		// target is missing.
		getPermissions().checkReadCurrentProject();

		String target = query.getTarget();
		if (StringUtils.isEmpty(target)) {
			throw new BadRequestException("No uniform path provided in query");
		}

		if (!getServiceInfo().getProjectStorageSystem().hasIndex("element-review-uploads")) {
			// A project without that index still gets a successful response, with a null body
			// instead of a status.
			return serializeObjectToHttp(null, query);
		}

		ElementReviewStatus reviewRating = determineRating(target, query);
		return serializeObjectToHttp(reviewRating, query);
	}

	/** Opens the index and retrieves the review's status for the given path. */
	private ElementReviewStatus determineRating(String target, HttpQuery query) throws StorageException, BadRequestException {
		// The history option comes from the query, so the same path can resolve to different
		// stored values depending on the request.
		ElementReviewStatusIndex index = openProjectIndex(ElementReviewStatusIndex.class,
				determineHistoryOption(query));
		ElementReviewStatus reviewRating = index.getValue(target);
		if (reviewRating == null) {
			// A path with no stored entry gets a NONE status with null and -1 instead of null, so
			// the only null response comes from the missing-index branch.
			return new ElementReviewStatus(ElementReviewCommit.EReviewStatus.NONE, null, -1);
		}
		return reviewRating;
	}

}
