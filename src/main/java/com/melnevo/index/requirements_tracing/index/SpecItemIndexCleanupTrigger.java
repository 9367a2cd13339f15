/*
 * A trigger that forces a rollback of the project's requirements management connector branches and
 * empties the spec item history index. For each connector branch in the project configuration it
 * creates a commit descriptor at time 0 and sets them as a rollback request that may not be
 * postponed. It then clears the history index, and also the revision cache if the project schema
 * contains it. The stores it writes are declared, and it runs with fully isolated priority
 * concurrency.
 */
package com.melnevo.index.requirements_tracing.index;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.utils.ProjectUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Rollback trigger to enable cleanup of {@link SpecItemHistoryIndex}.
 */
public class SpecItemIndexCleanupTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
				jobDescriptor.getInternalProjectId());
		// Rolls back to time 0 on each connector branch of the project configuration, so all of
		// their spec item commits are reverted.
		List<CommitDescriptor> reverts = SpecItemIndex.getRequirementManagementConnectorBranches(
				ProjectUtils.retrieveProjectConfig(
						indexLayer.openGlobalIndex(ProjectIndex.class)
								.resolveProject(jobDescriptor.getInternalProjectId()), indexLayer)).stream()
				.map(branch -> new CommitDescriptor(branch, 0L)).toList();
		// Force rollback without regard to the current commit
		RollbackRequestedCommitDescriptor commit = new RollbackRequestedCommitDescriptor(reverts,
				"Forced Spec Item cleanup triggered by: " + jobDescriptor.getParameter());
		commit.setMayNotBePostponed(true);
		setOutputCommit(commit);

		// The history index is opened without a history access option and emptied completely.
		projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null).clear();
		// The revision cache is only cleared if the project schema has an entry with that name,
		// since not every project schema contains it.
		if (projectStorageSystem.getSchema().getEntry("spec-item-revision-cache") != null) {
			projectStorageSystem.openProjectIndex(SpecItemLatestRevisionCacheIndex.class, null).clear();
		}
	}

	@Override
	public Set<String> getWriteStores() {
		// Declares the two stores that execute clears, the history index and the revision cache.
		return Set.of(SpecItemHistoryIndex.INDEX_NAME, "spec-item-revision-cache");
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Runs fully isolated with priority, so the cleanup does not run alongside other triggers.
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

}
