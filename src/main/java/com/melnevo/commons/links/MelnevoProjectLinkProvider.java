package com.melnevo.commons.links;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.net.UrlUtils;

// Provides Melnevo links in the context of a project
public class MelnevoProjectLinkProvider extends MelnevoLinkProvider {

    protected final PublicProjectId projectId;

    public MelnevoProjectLinkProvider(String baseUrl, PublicProjectId projectId) {
        super(baseUrl);
        this.projectId = projectId;
    }

    /**
     * Creates Melnevo URLs that link to the delta perspective for the given
     * commits.
     */
    public String createDeltaPerspectiveLink(CommitDescriptor firstCommit, CommitDescriptor lastCommit,
            boolean mergeRequestMode) {
        // Both commits must be non-null, because their service-call format is read without a
        // check.
        String result = baseUrl + "delta.html#findings/" + UrlUtils.encodePathSegment(projectId.toString())
                + ServiceClientUris.createOptionString(
                "from", firstCommit.toServiceCallFormat(),
                "to", lastCommit.toServiceCallFormat());

        if (mergeRequestMode) {
            // This appends with "&", which relies on the option string above already holding query
            // options.
            result += "&showMergeFindings=true";
        }
        return result;
    }

    /** Returns a link to the Melnevo UI to show a Merge Request. */
    public String createMergeRequestDetailsLink(MergeRequestIdentifier mergeRequestId) {
        // The merge request id is encoded as its own path segment, so separators inside it cannot
        // change the path.
        return baseUrl + "activity.html#merge-requests/" + UrlUtils.encodePathSegment(projectId.toString()) + "/"
                + UrlUtils.encodePathSegment(mergeRequestId.toString());
    }

    /**
     * Creates a link to a perspective page within Melnevo focused on the given issue.
     */
    public String createIssuePerspectiveLink(String issueId, boolean hideResolvedFindingsInLink) {
        // The issue id goes into the query part, so it uses query encoding rather than
        // path-segment encoding.
        String link = baseUrl + "activity.html#issues/" + UrlUtils.encodePathSegment(projectId.toString()) + "/"
                + "?action=view&id=" + UrlUtils.encodeQueryParameter(issueId);
        if (hideResolvedFindingsInLink) {
            link += "&hideResolvedFindings=true";
        }
        return link;
    }

}
