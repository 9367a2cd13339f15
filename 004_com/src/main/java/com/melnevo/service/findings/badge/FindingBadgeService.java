/*
 * Serves a project-scoped web UI endpoint that returns an SVG badge for the finding delta of one
 * uniform path between two commits. The inherited query processing computes the delta, and
 * FindingBadgeCreator renders it with zero-valued segments hidden. If every count is zero, the
 * result is the gray single-value badge reading 0.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.service.findings.FindingDeltaService;

import java.io.IOException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Returns a SVG badge for the finding delta between the given start and end date for a single uniform path.
 */
@ASolmeRioService(id = "finding-badge.svg/", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(
		description = "A service which creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted findings)."
)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
public class FindingBadgeService extends FindingDeltaService {

	@Override
	public HttpResult processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
								   HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {
		// The cast assumes the parent's processQuery returns a FindingDelta for these arguments.
		// Start, end and history option are passed through unchanged.
		FindingDelta findingDelta = (FindingDelta) super.processQuery(query, uniformPath, start, end, historyAccessOption);
		try {
			// Passing false hides segments whose count is zero. For example, added 3, changed 0,
			// removed 1 gives a badge with only the added and removed segments, and the rectangle
			// width covers just those two.
			return new HttpResult(EMimeType.SVG, new FindingBadgeCreator(findingDelta, false).createBadge());
		} catch (IOException e) {
			// A failure to read the SVG template becomes an internal service error, so the caller
			// gets an error response instead of a badge.
			throw new InternalServiceException("Template of finding badge could not be found", e);
		}
	}
}
