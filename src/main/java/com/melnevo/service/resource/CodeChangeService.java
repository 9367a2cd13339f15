/*
 * Answers GET requests with the changed line regions of one file, keeping only changes after a
 * baseline that the request must name. Non-code and test-execution paths, and files missing from
 * the change or content index, yield an empty list. Architecture paths are reduced to their source
 * path before lookup. Both indexes are opened with the same history option, so the change regions
 * and the file text come from the same point in history. CodeChangeUtils then converts the regions
 * to line-based regions against that text.
 */
package com.melnevo.service.resource;

import com.melnevo.index.baseline.BaseliningUtils;
import com.melnevo.index.code_change.ChangeRegions;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeUtils;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A service for retrieving code changes for a file */
@ASolmeRioService(id = "code-changes", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns information on code changes, i.e. regions of last changed code. ")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ChangeRegions", description = "Returns regions with timestamp of last change. Regions are line-based starting at 1 with both bounds being inclusive.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon. This can be used to get a historic view on the changes."),
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline name or baseline timestamp. Only changes that happened after this baseline are returned.", required = true) })
public class CodeChangeService extends SolmeRioServiceBase {

	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		// Any method other than GET is rejected before any index is opened.
		query.checkMethod(EHttpMethod.GET);
		UniformPath uniformPath = query.getTargetAsUniformPath();
		// These paths have no code changes to look up, so an empty list is returned without
		// reading any index.
		if (uniformPath.isNonCodePath() || uniformPath.isTestExecutionPath()) {
			return serializeObjectToHttp(CollectionUtils.emptyList(), query);
		}
		String uniformPathString;
		// Both indexes are keyed by the plain source path, so the architecture prefix is removed
		// first.
		if (uniformPath.isArchitecturePath()) {
			uniformPathString = ArchitectureMetricsUtils
					.removeArchitecturePathPrefix(uniformPath.toString());
		} else {
			uniformPathString = uniformPath.toString();
		}
		// The baseline is resolved through project storage, so either a baseline name or a
		// timestamp can give the cutoff.
		long baselineTimestamp = BaseliningUtils.getBaselineTimestamp(query,
				getProjectStorageSystem());
		// This one option is passed to both index openings below, which keeps the change data and
		// the content from the same point in time.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		TokenElementIndex contentIndex = openProjectIndex(
				TokenElementIndex.class, "content",
				historyAccessOption);

		CodeChangeIndex codeChangeIndex = openProjectIndex(
				CodeChangeIndex.class, historyAccessOption);
		ChangeRegions changes = codeChangeIndex.getValue(uniformPathString);
		TokenElementInfo tokenElementInfo = contentIndex
				.getValue(uniformPathString);
		// A missing entry in either index gives an empty list rather than an error, because both
		// are needed to convert regions to lines.
		if (changes == null || tokenElementInfo == null) {
			return serializeObjectToHttp(CollectionUtils.emptyList(), query);
		}

		// The text is needed to map the stored regions onto lines, and changes at or before the
		// baseline are filtered out in that same call.
		return serializeObjectToHttp(
				CodeChangeUtils.filterAndConvertToLineRegions(changes,
						tokenElementInfo.getText(), baselineTimestamp),
				query);
	}

}
