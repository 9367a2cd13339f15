/*
 * Pairs an external analysis short status with the commit it was uploaded for, and exposes the
 * commit under the JSON key 'commit'.
 */
package com.melnevo.service.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Shortened variant of {@link ExternalAnalysisStatusInfo} which additionally keeps track of the upload commit. */
@ExportToJavaScript
public class ExternalAnalysisCommitStatus extends ExternalAnalysisShortStatusInfo {

	private static final long serialVersionUID = 1L;

	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Constructor. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, ExternalAnalysisShortStatusInfo status) {
		super(status.hasErrors(), status.getLatestStatus(), status.isUpload());
		// Builds a new descriptor from the given commit's branch name and timestamp instead of
		// keeping the argument. A null commit or status throws a NullPointerException here.
		this.commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
	}

}
