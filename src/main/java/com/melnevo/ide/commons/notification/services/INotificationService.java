package com.melnevo.ide.commons.notification.services;

import com.melnevo.ide.commons.mappings.util.MappingResult;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Tells the user about results and problems of the plug-in, and logs into the IDE's log (as {@link ILogger}).
 */
public interface INotificationService extends IPluginService, ILogger {

	/** Why an operation was started, which decides how insistently its problems are shown. */
	enum ECause {

		/** The user asked for the operation; its problems are always shown. */
		DIRECT,

		/**
		 * The operation was started automatically (e.g. a file was opened); a mapping problem is shown only once for
		 * each project until the mapping works.
		 */
		INDIRECT
	}

	/** Tells the user that pre-commit results are available for the given slot. */
	void showPreCommitResultsAvailableInfo(TargetSlot slot, Collection<FindingUpdate> findingUpdates);

	/** Tells the user that the connection to a server failed, with a way to the server settings. */
	void showConnectionError(String message);

	/** Tells the user that no server with the given id is configured. */
	void showServerIdNotFoundError(String serverId);

	/** Tells the user why the given resource could not be mapped to Melnevo. */
	void showFailedMappingMessage(ECause cause, IPhysicalResource resource, MappingResult mappingResult);

	/**
	 * Forgets the mapping failures shown for the given mapping root (project root), so that the next failure is
	 * shown again.
	 */
	void clearCachedMappingFailureNotification(ResourceReference mappingRoot);

	/** Shows an error message to the user. */
	void reportUserFriendlyError(String errorMessage);

	/** Shows a warning to the user. */
	void reportUserFriendlyWarning(String warningMessage);

	/** Shows an information to the user. */
	void reportUserFriendlyInfo(String infoMessage);

	/** Returns a short description of the given slot, e.g. for a notification title. */
	static String summarize(TargetSlot slot) {
		return MessageFormat.format("Pre-commit results for {0} @ {1}", slot.getProjectId(), slot.getServerId());
	}

	/**
	 * Returns one sentence for each kind of finding update that occurs in the given updates, e.g. "2 findings
	 * added." and "1 finding removed.".
	 */
	static List<String> summarize(Collection<FindingUpdate> findingUpdates) {
		List<String> sentences = new ArrayList<>();
		for (FindingUpdate.EType type : FindingUpdate.EType.values()) {
			long count = findingUpdates.stream().filter(update -> update.getType() == type).count();
			if (count == 0) {
				continue;
			}
			String findings = count == 1 ? "1 finding" : count + " findings";
			switch (type) {
			case ADDED:
				sentences.add(findings + " added.");
				break;
			case REMOVED:
				sentences.add(findings + " removed.");
				break;
			default:
				sentences.add(findings + " in changed code.");
				break;
			}
		}
		if (sentences.isEmpty()) {
			sentences.add("No findings added or removed.");
		}
		return sentences;
	}
}
