/*
 * A trigger that runs after revision analysis and removes, from a temporary work-item index, the
 * changes recorded for the commit that scheduled the job. It first finds the
 * requirements-management connector whose derived branch name equals that commit's branch, then
 * opens the index named for that connector. If no connector matches, it does nothing. It reports
 * itself as cheap and as unable to cause scheduling conflicts.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

public class TempWorkItemIndexCleaner extends PostRevisionAnalysisTriggerBase {

	@Override
	public void execute() throws Exception {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		String connectorId = getConnectorId(schedulingCommit);
		// No configured requirements connector maps to this commit's branch, so there is no index
		// name to build.
		if (connectorId == null) {
			return;
		}
		// Each connector has its own temporary index, whose name comes from the connector
		// identifier.
		TempWorkItemIndex tempWorkItemIndex = openNamedIndexInProject(
				TempWorkItemIndex.getIndexNameForRepository(connectorId), TempWorkItemIndex.class, null);
		tempWorkItemIndex.removeChangesForCommit(schedulingCommit);
	}

	/**
	 * Find the connector id for the branch that was just scheduled. If it could not be determined, null will be
	 * returned.
	 */
	private String getConnectorId(CommitDescriptor schedulingCommit) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(getProjectId(), indexLayer);
		List<ConnectorConfiguration> requirementConnectors = projectConfiguration
				.getConnectorsByNames(ERequirementsManagementTool.getReadableNames());
		// The first connector whose derived branch name matches wins; later matches are ignored.
		for (ConnectorConfiguration requirementConnector : requirementConnectors) {
			String requirementConnectorBranchName = SpecItemIndex
					.matchRequirementsManagementConnectorIdToBranchName(requirementConnector.getIdentifier());
			if (schedulingCommit.getBranchName().equals(requirementConnectorBranchName)) {
				return requirementConnector.getIdentifier();
			}
		}
		return null;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.CHEAP;
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}
}
