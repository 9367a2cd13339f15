/*
 * Writes a semicolon-separated table of every tracked finding in the project. process checks read
 * permission and writes the header row. It then reads all entries of the tracked-findings-by-id
 * index at the history position taken from the query. Each finding is enriched with diff
 * information by the inherited base and appended as one row. Two small classifiers turn the diff
 * information into the birth-cause and death-cause columns.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service returns a CSV list of all findings in the project with detailed
 * tracking information.
 */
@ASolmeRioService(id = "debug-findings-list.csv", type = ESolmeRioServiceType.DEBUG, scopes = (ESolmeRioServiceScope.PROJECT))
@ASolmeRioServiceDoc(description = "This service returns a CSV for all findings in a project. This is potentially "
		+ "very slow and should only be used for testing/debugging purposes. One application is to find interesting "
		+ "findings for demos and case studies.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Plain text containing CSV", description = "Returns all findings as CSV.")
public class DebugDetailedFindingsListService extends FindingsIntroductionRemovalServiceBase {

	/** The CSV separator. */
	private static final String SEPARATOR = ";";

	/** The CSV headers. */
	private static final String[] HEADERS = { "id", "partition", "category", "group", "birth", "birth cause", "death",
			"death cause", "location", "message" };

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Permission is checked before any index is opened, so an unauthorized call reads nothing.
		getPermissions().checkReadCurrentProject();

		StringBuilder builder = new StringBuilder();
		// The column order here must match the append order in appendFinding, or values end up
		// under the wrong headers.
		builder.append(StringUtils.concat(HEADERS, SEPARATOR) + "\n");

		// determineHistoryOption is inherited and derives the point in history to read from the
		// query.
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class,
				determineHistoryOption(query));
		// extractSecondList keeps only the finding values of the entries and drops their id keys.
		for (TrackedFinding finding : index.getAllEntries().extractSecondList()) {
			// createFindingWithDiffInfo comes from the base class and supplies the creation and
			// removal diffs that the cause columns need.
			TrackedFindingWithDiffInfo detailedFinding = createFindingWithDiffInfo(finding);
			appendFinding(detailedFinding, builder);
		}

		// The CSV is returned with the plain-text MIME type.
		return new HttpResult(EMimeType.PLAIN, builder.toString());
	}

	/** Adds the given finding as CSV line into the builder. */
	private static void appendFinding(TrackedFindingWithDiffInfo finding, StringBuilder builder) {
		// Ten values separated by nine separators, in exactly the order of HEADERS, with a newline
		// ending each row.
		builder.append(finding.getId());
		builder.append(SEPARATOR);
		builder.append(finding.getFindingIndexPartition());
		builder.append(SEPARATOR);
		builder.append(finding.getCategoryName());
		builder.append(SEPARATOR);
		builder.append(finding.getGroupName());
		builder.append(SEPARATOR);
		builder.append(finding.getBirthCommit());
		builder.append(SEPARATOR);
		builder.append(getBirthCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getDeathCommit());
		builder.append(SEPARATOR);
		builder.append(getDeathCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getLocationString());
		builder.append(SEPARATOR);
		builder.append(finding.getMessage());
		builder.append("\n");
	}

	/** Computes the birth cause as string. */
	private static String getBirthCause(TrackedFindingWithDiffInfo finding) {
		// Order matters: a finding created by a change in another file is reported as such even if
		// it also has no creation diff. Only after that does a missing diff mean the finding
		// appeared together with its file.
		if (finding.isCreatedByOtherChange()) {
			return "change in other file";
		}
		if (finding.getCreationDiff() == null) {
			return "created with file";
		}
		return "change in affected file";
	}

	/** Computes the death cause as string. */
	private static String getDeathCause(TrackedFindingWithDiffInfo finding) {
		// Aliveness is tested first, so a live finding never gets one of the removal causes below.
		if (finding.isAlive()) {
			return "still alive";
		}
		if (finding.isRemovedByOtherChange()) {
			return "change in other file";
		}
		// For example, a dead finding that was not removed by another change and has no removal
		// diff is reported as "deleted with file".
		if (finding.getRemovalDiff() == null) {
			return "deleted with file";
		}
		return "change to affected file";
	}

}
