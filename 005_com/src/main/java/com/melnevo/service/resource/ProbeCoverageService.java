/*
 * Serves the probe coverage recorded for one file. processQuery opens the project-level probe
 * coverage index for the requested history view and fetches every coverage entry stored for the
 * uniform path. It then returns a single entry. If there are several, only the first is returned
 * and a warning listing the index partitions is logged; an empty list yields null.
 */
package com.melnevo.service.resource;

import com.melnevo.index.testcoverage.ProbeCoverageIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/**
 * Provides the probe coverage data for an element. This may be null if no probe coverage is available.
 */
@ASolmeRioService(
		id = ProbeCoverageService.SERVICE_NAME,
		scopes = { ESolmeRioServiceScope.PROJECT },
		type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the probe coverage data for an element. This may return null if no coverage is available.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "ProbeCoverageInfo",
		description = "Returns the probe coverage data for an element.")
public class ProbeCoverageService extends ResourceServiceBase {

	/** The SERVICE id */
	public static final String SERVICE_NAME = "probe-coverage";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException {
		ProbeCoverageIndex probeCoverageIndex = openProjectIndex(ProbeCoverageIndex.class, historyAccessOption);

		// The index can hold one entry per partition, so the list size is the number of partitions
		// that reported probe coverage for this path.
		List<ProbeCoverageInfo> probeCoverageInfos = probeCoverageIndex.getAllCoverageForFile(uniformPath);
		if (probeCoverageInfos.size() > 1) {
			getLogger().warn("Got probe coverage in multiple partitions which is not supported, choosing first one: "
					+ probeCoverageIndex.getPartitions());
		}

		// Null tells the caller that no probe coverage exists, and this check keeps the get(0)
		// below from running on an empty list.
		if (probeCoverageInfos.isEmpty()) {
			return null;
		}
		// If two partitions both have entries, the first in list order is returned and the other
		// is dropped without merging.
		return probeCoverageInfos.get(0);
	}
}
