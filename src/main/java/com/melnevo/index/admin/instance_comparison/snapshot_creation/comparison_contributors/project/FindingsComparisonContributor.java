/*
 * Builds a project's findings summary for instance comparison, either from local storage or from a
 * remote server. The storage path reads findings grouped by path, flattens them and summarizes
 * them locally; the legacy path asks a service client for a summary the server has already
 * computed. Both tag the result "Findings" with the project alias.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.project;

import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link ProjectComparisonContributorBase} implementation that compares
 * findings summaries.
 */
public class FindingsComparisonContributor extends ProjectComparisonContributorBase {

	/** Logger for the findings retrieval and summary calculation. */
	private static final ILogger LOGGER = new Log4jLoggerBridge(LogManager.getLogger());

	/** Constructor. */
	public FindingsComparisonContributor(IStorageSystemProvider rootStorageSystemProvider, String projectId,
			String projectAlias, long endTimestamp) {
		// The base constructor expects the timestamp before the project identifiers, so the
		// arguments are reordered here.
		super(rootStorageSystemProvider, endTimestamp, projectId, projectAlias);
	}

	@Override
	public FindingsComparisonContribution createComparisonInput() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem();
		// Findings are read from the project's storage using the history access option supplied by
		// the base class.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(projectStorageSystem, getHistoryAccessOption(), "", LOGGER);
		List<TrackedFinding> findings = new ArrayList<>();
		// Per-path lists merge into one flat list, since only the summary is compared and paths do
		// not matter here.
		findingsByPath.forEach((path, findingsForPath) -> findings.addAll(findingsForPath));

		// The summary is calculated from the flat list, with calculation info built from the
		// project id, project storage and root provider.
		return new FindingsComparisonContribution(
				"Findings",
				projectAlias,
				FindingsSummaryCalculator.createFindingsSummary(findings, false, new FindingsCalculationInfo(
						getProjectId(),
						projectStorageSystem,
						rootStorageSystemProvider, LOGGER)));
	}

	@Override
	public FindingsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// The default branch's commit descriptor is resolved against the same server first; any
		// failed call surfaces as ServiceCallException.
		return new FindingsComparisonContribution("Findings", projectAlias,
				new ServiceClient().getFindingsSummary("", getProjectId(), serverDetails,
						getCommitDescriptorDefaultBranch(serverDetails)));
	}
}
