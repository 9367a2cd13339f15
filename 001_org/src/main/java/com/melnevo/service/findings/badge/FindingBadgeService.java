/*
 * Serves the findings delta between two commits as an SVG badge rather than as data. process wraps
 * the parent's request handling so that permission failures and bad requests come back as fixed
 * badge responses instead of errors. processQuery reuses the parent's query handling to obtain the
 * FindingDelta and renders it with FindingBadgeCreator, hiding categories whose count is zero. A
 * delta with no findings in any category therefore yields the gray badge showing 0.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.findings.FindingDeltaService;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Returns svg badges showing the number of added, unmodified and removed findings.
 * <p>
 * The gray badge is returned if the values for number of added, unmodified and removed findings are 0.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "finding-badge.svg/", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which creates badges for a findings delta, i.e. for its number of findings " +
		"(newly added, unmodified, and deleted findings).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
public class FindingBadgeService extends FindingDeltaService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only these two exception types are turned into badges; any other ServiceException or
		// StorageException still propagates out of this method.
		try {
			return super.process(query);
		} catch (UnauthorizedException exp) {
			// The caller receives an image rather than an exception when the user lacks
			// permission.
			return BadgeCreatorBase.createUnauthorizedBadgeResponse();
		} catch (BadRequestException exp) {
			// A malformed query, such as bad commit parameters, likewise yields an error badge
			// instead of an error status.
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
									  HistoryAccessOption historyAccessOption)
			throws StorageException, ServiceException {

		FindingDelta findingDelta = (FindingDelta) super.processQuery(query, uniformPath, start, end, historyAccessOption);
		// Passing false drops zero counts. For example, counts 3, 0, 1 produce two segments (added
		// and removed), and counts 0, 0, 0 select the gray template with the text 0.
		FindingBadgeCreator createsFindingsBadge = new FindingBadgeCreator(findingDelta, false);
		return new HttpResult(EMimeType.SVG, createsFindingsBadge.createBadge());
	}
}
