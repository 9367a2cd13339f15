/*
 * Answers a per-element request with the probe coverage stored for the query's target file,
 * reading the probe coverage index at the history point the caller asked for. The index can hold
 * coverage in several partitions, but only one entry is returned, and an empty result yields null.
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
 * Service to get probe coverage data.
 */
@ASolmeRioService(id = "probe-coverage", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the probe coverage data for an element. This may return null if no coverage is available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ProbeCoverageInfo", description = "Returns the probe coverage data for an element.")
public class ProbeCoverageService extends ResourceServiceBase {

	/** Service name */
	public static final String SERVICE_NAME = "probe-coverage";

	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
								  boolean recursive) throws StorageException {
		ProbeCoverageIndex probeCoverageIndex = openProjectIndex(ProbeCoverageIndex.class, historyAccessOption);

		// The file key comes from the query target converted to its string form, not from the
		// uniformPath argument.
		List<ProbeCoverageInfo> probeCoverageInfos = probeCoverageIndex.getAllCoverageForFile(query.getTargetAsUniformPath().toString());
		// Several results are tolerated rather than rejected. The warning names every partition of
		// the index, not just those that matched, and the first entry wins.
		if (probeCoverageInfos.size() > 1) {
			getLogger().warn("Got probe coverage in multiple partitions which is not supported, choosing first one: " + probeCoverageIndex.getPartitions());
		}
		if (probeCoverageInfos.isEmpty()) {
			return null;
		}
		// With exactly one entry this is that entry; with more, the list order decides.
		return probeCoverageInfos.get(0);
	}

}
