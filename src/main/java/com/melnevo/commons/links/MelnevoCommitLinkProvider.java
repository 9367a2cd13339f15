package com.melnevo.commons.links;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.net.UrlUtils;

/** Provides links for commit lists and findings details. */
public class MelnevoCommitLinkProvider extends MelnevoProjectLinkProvider {

	/**
	 * Optional. When null, commit and finding links carry no "t" option and the finding link shows
	 * the finding without a timestamp.
	 */
	private final CommitDescriptor commit;

	public MelnevoCommitLinkProvider(String baseUrl, PublicProjectId projectId, CommitDescriptor commit) {
		super(baseUrl, projectId);
		this.commit = commit;
	}

	/**
	 * Creates a URL pointing to the finding details, optionally at the latest
	 * state of the branch of the commit given in the constructor.
	 */
	public String createFindingsDetailLink(String findingId) {
		// The project id is encoded as a single path segment, so a slash in it cannot split the
		// fragment path.
		return baseUrl + "findings.html#details/" + UrlUtils.encodePathSegment(projectId.toString())
				+ createFindingIdOptionString(findingId);
	}

	/** Creates a URL pointing to the commit with the common details page. */
	public String createCommitDetailsLink() {
		return baseUrl + "activity.html#details/" + UrlUtils.encodePathSegment(projectId.toString())
				+ createCommitOptionString();
	}

	/**
	 * Creates a URL pointing to the alerts on a commit. The commit does not have
	 * to be the commit from the constructor.
	 */
	public String createCommitAlertDetailsLink(CommitDescriptor commit) {
		return baseUrl + "activity.html#details/" + UrlUtils.encodePathSegment(projectId.toString())
				+ createCommitOptionString(commit);
	}

	/**
	 * Uses the constructor's commit, which may be null. A null commit yields a link without a
	 * commit option.
	 */
	private String createCommitOptionString() {
		return createCommitOptionString(commit);
	}

	private String createCommitOptionString(CommitDescriptor commit) {
		if (commit == null) {
			return "";
		}
		return ServiceClientUris.createOptionString("t", commit.toServiceCallFormat());
	}

	/**
	 * Creates an option string for the finding details page. If a commit was
	 * given in the constructor, the latest timestamp on its branch is added.
	 */
	private String createFindingIdOptionString(String findingId) {
		// With a commit, only its branch name is used. The link points at the branch head, not at
		// the commit's own timestamp.
		if (commit == null) {
			return ServiceClientUris.createOptionString("id", findingId);
		}
		return ServiceClientUris.createOptionString("id", findingId, "t",
				CommitDescriptor.latestOnBranch(commit.getBranchName()).toServiceCallFormat());
	}
}
