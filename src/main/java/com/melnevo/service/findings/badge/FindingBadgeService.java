/*
 * Serves an SVG badge for the finding delta between two commits of a project. processQuery first
 * lets the superclass compute the delta for the requested path and commit range, then hands it to
 * one FindingBadgeCreator built with showZeroFindings false, so zero-valued segments are hidden
 * and an all-zero delta gets the gray "0" badge template.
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
 * Returns a badge for the number of findings in a commit range. For details how badges are computed,
 * see {@link FindingBadgeCreator}.
 */
@ASolmeRioService(id = "finding-badge.svg/", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which creates badges for a findings delta, "
		+ "i.e. for its number of findings (newly added, unmodified, and deleted findings).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
public class FindingBadgeService extends FindingDeltaService {
	/**
	 * One instance serves every request to this service; passing false makes the creator drop
	 * segments whose count is zero.
	 */
	private static final FindingBadgeCreator FINDING_BADGE_CREATOR = new FindingBadgeCreator(false);

	@Override
	public HttpResult processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {

		// The cast relies on the superclass returning a FindingDelta for these arguments; storage
		// and service errors from that call propagate unchanged.
		FindingDelta findingDelta = (FindingDelta) super.processQuery(query, uniformPath, start, end,
				historyAccessOption);
		try {
			return new HttpResult(EMimeType.SVG, FINDING_BADGE_CREATOR.createBadge(findingDelta));
		} catch (IOException e) {
			// The IOException from badge creation is wrapped so callers only see a
			// ServiceException subtype.
			throw new InternalServiceException("Template of finding badge could not be found", e);
		}
	}
}
