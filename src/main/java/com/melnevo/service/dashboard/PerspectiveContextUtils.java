package com.melnevo.service.dashboard;

import com.melnevo.service.project.ProjectsState;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** Utility class for the creation of a {@link PerspectiveContext}. */
public class PerspectiveContextUtils {

	/**
	 * Returns the {@link ProjectsState}, i.e. a map from project ID or alias to {@link EAnalysisState}
	 * for all projects visible to the current user. Projects whose state cannot be determined are
	 * logged and skipped.
	 */
	public static ProjectsState getProjectsState(ISolmeRioServiceInfo serviceInfo) throws StorageException {
		Map<String, EAnalysisState> projectStateMap = new HashMap<>();
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		for (String projectIdOrAlias : serviceInfo.getPermissions().getVisibleProjectsIdsOrAliases()) {
			// The state is stored under the original id or alias, while the storage is opened with
			// the resolved id.
			String projectId = projectIndex.resolveAlias(projectIdOrAlias);
			try {
				SchemaAwareStorageSystem storageSystem =
						IndexUtils.openProjectStorageSystem(
								serviceInfo.getRootStorageSystemProvider(),
								projectId
						);
				AnalysisProgressIndex progressIndex =
						storageSystem.openProjectIndex(AnalysisProgressIndex.class, null);
				projectStateMap.put(projectIdOrAlias, progressIndex.getAnalysisState());
			} catch (StorageException exception) {
				serviceInfo.getLogger().error("Failed to determine project state: " + exception.getMessage(), exception);
			}
		}
		// If no projects are visible, the state is built from an empty map.
		return new ProjectsState(projectStateMap);
	}

}
