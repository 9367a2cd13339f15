/*
 * Records one user's review status for a single element of the current project, then starts later
 * processing of that record. The request's target is taken as the element's path and its body as a
 * ReviewUploadInfo. The change is written as a commit on the request's branch, stamped with the
 * server clock. The commit info, holding username, path and status, is written to the upload index
 * before the scheduler trigger is sent.
 */
package com.melnevo.service.reviews;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewUploadIndex;

import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Persists review events for files. */
@ASolmeRioService(id = "element-review-upload", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows uploading file-based review events.")
public class ElementReviewUploadService extends SolmeRioServiceBase {

    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // Only read access to the current project is checked, even though the request writes to an
        // index.
        getPermissions().checkReadCurrentProject();

        String uniformPath = query.getTarget();
        ReviewUploadInfo uploadInfo = parseObjectFromHttpWithNullCheck(query, ReviewUploadInfo.class);

        User user = getUser();
        String branch = getBranchName(query);
        // One clock reading sets the commit timestamp, so the index write below and the commit
        // info carry the same time.
        long currentTime = System.currentTimeMillis();
        CommitDescriptor commit = new CommitDescriptor(branch, currentTime);

        // The index reads from the branch head but writes at the commit's timestamp.
        ElementReviewUploadIndex uploadIndex = openProjectIndex(ElementReviewUploadIndex.class,
                HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
        uploadIndex.setCommitInfo(
                new ElementReviewCommit(commit, user.getUsername(), uniformPath, uploadInfo.getReviewStatus()));

        // This is called only after setCommitInfo has returned, so the trigger is sent after the
        // commit is written.
        scheduleChangeRetriever();

        return createSuccessResult();
    }

    /** Schedules a {@link ElementReviewChangeRetriever} to process the uploaded review commit. */
    private void scheduleChangeRetriever() {
        // The trigger is named by the retriever's simple class name and limited to this service's
        // project.
        SchedulerCommunicator.scheduleExternallyStartedTrigger(getServiceInfo().getMessageBroker(),
                getServiceInfo().getProjectName(), ElementReviewChangeRetriever.class.getSimpleName());
    }

    /** Review status sent by the client. */
    @ExportToJavaScript
    public static class ReviewUploadInfo {
        /** Name of the review status property. */
        private static final String REVIEW_STATUS_PROPERTY = "reviewStatus";

        /** The new review status of the element */
        @JsonProperty(REVIEW_STATUS_PROPERTY)
        private final ElementReviewCommit.EReviewStatus reviewStatus;

        /** Creates an upload info with the given review status. */
        @JsonCreator
        public ReviewUploadInfo(@JsonProperty(REVIEW_STATUS_PROPERTY) ElementReviewCommit.EReviewStatus reviewStatus) {
            this.reviewStatus = reviewStatus;
        }

        /** Returns status of the review */
        public ElementReviewCommit.EReviewStatus getReviewStatus() {
            return reviewStatus;
        }

        @Override
        public String toString() {
            // Returns only the enum constant's name, with no wrapper text.
            return reviewStatus.name();
        }
    }
}
