/*
 * Walks every project in the project index, opens that project's external analysis import session
 * index, and schedules one IntegrateImportedAnalysisResultsTrigger job per stored session ID.
 * Sessions that cannot be found or are still open are logged and skipped rather than scheduled.
 * Each job is anchored at the commit recorded in the session info and is handed to the scheduler
 * through the inherited message broker rather than run here. The project storage provider and
 * broker are also inherited fields.
 */
package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Triggers the integration of the uploaded external analysis sessions of all
 * projects into the coverage/analysis indexes.
 */
public class DelayedExternalUploadIntegrationTrigger extends OptionScheduledTriggerBase {

	@Override
	public void execute() throws StorageException {
		// A StorageException from any project propagates out of execute and leaves the remaining
		// projects unprocessed.
		for (String project : getAllProjects()) {
            SchemaAwareStorageSystem projectStorageSystem = openProjectStorageSystem(project);
			ExternalAnalysisImportSessionIndex sessionIndex = openSessionIndex(projectStorageSystem);
			List<String> allSessionIds = sessionIndex.getAllSessionIds();
			// Logging only for non-empty session lists keeps projects without uploads silent.
			if (!allSessionIds.isEmpty()) {
				getLogger().info("Processing sessions " + allSessionIds + " for project " + project);
			}
			for (String sessionId : allSessionIds) {
				// Sessions are handled one by one; a skipped session returns early from the helper
				// without ending this loop.
				scheduleIntegrationJob(project, sessionIndex, sessionId);
			}
		}
	}

	/** Returns a list of project names */
	private List<String> getAllProjects() throws StorageException {
		return IndexUtils.openProjectIndex(rootStorageSystemProvider).getAllKeys();
	}

	/** Opens the {@link ExternalAnalysisImportSessionIndex}. */
	private static ExternalAnalysisImportSessionIndex openSessionIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
	}

	/** Opens the storage system for the given project */
	private SchemaAwareStorageSystem openProjectStorageSystem(String project) throws StorageException {
		return IndexUtils.openProjectStorageSystem(rootStorageSystemProvider, project);
	}

	/**
	 * Schedules the coverage/analysis results integration job for the given session
	 */
	private void scheduleIntegrationJob(String project, ExternalAnalysisImportSessionIndex sessionIndex,
			String sessionId) throws StorageException {
		Optional<ExternalAnalysisSessionInfo> session = sessionIndex.getSessionInfo(sessionId);
		if (!session.isPresent()) {
			getLogger().warn("Session with ID " + sessionId + " not found in session index");
			return;
		}
		// An open session has not been committed yet, so it is skipped; nothing here removes it
		// from the session index.
		if (session.get().isOpen()) {
			getLogger().error("Integration of open external upload session with ID " + sessionId
					+ " skipped. Please commit session to enable integration of uploaded data.");
			return;
		}
		// This logs the Optional itself, so the message shows the session wrapped in the
		// Optional's text form.
		getLogger().info("Scheduling integration job for delayed external upload: " + session);
		JobDescriptor integrationJob = new JobDescriptor(project, IntegrateImportedAnalysisResultsTrigger.class,
				getSchedulingCommit(session.get()),
				"Scheduled to integrate external data for session " + session.get().toString());
		// Scheduling goes through the message broker, so the integration job runs outside this
		// trigger's execution.
		SchedulerCommunicator.scheduleExternalJob(messageBroker, integrationJob);
	}

	/** Returns the commit for scheduling integration job. */
	private static CommitDescriptor getSchedulingCommit(ExternalAnalysisSessionInfo session) {
		// The session's own commit is used unchanged as the job's commit.
		return session.getCommit();
	}

}
