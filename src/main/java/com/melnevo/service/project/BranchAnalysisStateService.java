/*
 * Answers a GET for a project with the analysis state of one branch, taken from the query target
 * or, when that is empty, from the project's default branch. The state is read from the branch
 * analysis state index. Only when that index has no entry is the project-wide analysis progress
 * index consulted, and only a LIVE_ANALYSIS project state there produces a state with timestamp 0.
 * Whatever results, possibly still null, is serialized into the response.
 */
package com.melnevo.service.project;

import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Service that provides the analysis state for a branch or project. */
@ASolmeRioService(id = "branch-analysis-state", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the most up-to-date information about completed and currently-analyzed projects and " +
        "branches. The analysis state is obtained from the branch, if it is given as target. Otherwise the " +
        "analysis state is based on the project's default branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "AnalysisState", description = "Returns the most up-to-date information about branch or project analysis state.")
public class BranchAnalysisStateService extends SolmeRioServiceBase {

    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // Read permission on the current project is checked before the method check and before any
        // index is opened.
        getPermissions().checkReadCurrentProject();
        query.checkMethod(EHttpMethod.GET);
        String branchName = query.getTarget();
        // A query without a target falls back to the default branch name, so the result then
        // describes the project as a whole.
        if (StringUtils.isEmpty(branchName)) {
            branchName = getDefaultBranchName();
        }

        // get branch analysis state
        BranchAnalysisStateIndex branchAnalysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
        // A null result means no state is stored for this branch; the block below handles that
        // case.
        AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(branchName);

        // If there is no branch analysis state but the project is in LIVE_ANALYSIS, we manually create a
        // LIVE_ANALYSIS state with time stamp 0.
        if (analysisState == null) {
            // The project-wide index is opened through the project storage system, and only on
            // this fallback path.
            AnalysisProgressIndex projectAnalysisStateIndex = getProjectStorageSystem().openProjectIndex(AnalysisProgressIndex.class, null);
            // Any project state other than LIVE_ANALYSIS leaves analysisState null.
            if (EAnalysisState.LIVE_ANALYSIS.equals(projectAnalysisStateIndex.getAnalysisState())) {
                // Timestamp 0 marks this state as built here rather than read from the branch
                // index.
                analysisState = new AnalysisState(0L, EAnalysisState.LIVE_ANALYSIS);
            }
        }

        // When neither index supplies a state, null is passed to the serializer unchanged.
        return serializeObjectToHttp(analysisState, query);
    }
}
