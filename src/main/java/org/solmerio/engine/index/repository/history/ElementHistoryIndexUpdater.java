/*
 * Turns one revision's repository changes into element history entries and writes them to the
 * history index in one batch. process first classifies each changed path as added, deleted or
 * edited, and checks each change against the path's last recorded change type. It then lets the
 * configured matchers claim added paths, and finally records plain ADD and DELETE entries for the
 * paths that are left. The two path sets and the value list are shared by both steps, so
 * extraction must run before matching. Every new entry carries the timestamp field.
 */
package org.solmerio.engine.index.repository.history;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.history.match.IElementHistoryMatcher;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Updates the data of the {@link ElementHistoryIndex} based on the Repository Changes. */
@ASolmeRioProcessor(description = "Updates the history of an element based on the repository changes.")
public class ElementHistoryIndexUpdater extends RepositoryChangesDeltaProcessorBase {

	/** The timestamp of the revision currently analyzed. */
	@ASolmeRioFieldParameter(parameter = "timestamp", attribute = "value", description = "The timestamp of the revision currently processed.")
	public long timestamp;

	/** The index where the history information is maintained. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index", description = "The index used for storing the element history.")
	public ElementHistoryIndex index;

	/** List of matchers. */
	private final List<IElementHistoryMatcher> matchers = new ArrayList<>();

	/** Adds a matcher. */
	@ASolmeRioParameter(name = "matcher", description = "Adds a heuristic for matching elements.")
	public void addMatcher(
			@ASolmeRioAttribute(name = "ref", description = "The matcher.") IElementHistoryMatcher matcher) {
		// Matchers run in the order they are added, and an earlier matcher can remove paths before
		// a later one sees them.
		matchers.add(matcher);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		Set<String> addedPaths = new HashSet<>();
		Set<String> deletedPaths = new HashSet<>();
		PairList<String, ElementHistoryEntry> values = new PairList<>();

		// Edits go straight into values here; adds and deletes are held back so the matchers can
		// still claim them.
		extractAddedAndDeletedPaths(addedPaths, deletedPaths, values);
		applyHistoryMatchingHeuristics(addedPaths, deletedPaths, values);

		// All entries from this revision are written in one call, only after matching has
		// finished.
		index.setValues(values);
		return null;
	}

	/** Extracts the added and deleted paths using the directly available repository change information. */
	private void extractAddedAndDeletedPaths(Set<String> addedPaths, Set<String> deletedPaths,
			PairList<String, ElementHistoryEntry> values) throws SolmeRioException {

		List<RepositoryChangeEntry> changeEntries = getChangeEntries();
		List<String> changedPaths = CollectionUtils.map(changeEntries, RepositoryChangeEntry::getPath);
		// The result is read by position, so entry i must belong to changeEntries.get(i); it is
		// null for a path with no recorded history.
		List<ElementHistoryEntry> lastEntries = index.getValues(changedPaths);

		for (int i = 0; i < changeEntries.size(); i++) {

			RepositoryChangeEntry changeEntry = changeEntries.get(i);
			String path = changeEntry.getPath();
			ElementHistoryEntry historyEntry = lastEntries.get(i);
			ERepositoryChangeType lastChange = null;
			if (historyEntry != null) {
				lastChange = historyEntry.getChangeType();
			}

			ERepositoryChangeType change = changeEntry.getChangeType();
			switch (change) {
			case ADD:
				// An ADD is expected only for an unseen path or after a DELETE; other cases are
				// logged but the path is still treated as added.
				if (ERepositoryChangeType.ADD == lastChange || ERepositoryChangeType.EDIT == lastChange) {
					logUnexpectedChangeTypeError(path, lastChange, change);
				}
				addedPaths.add(path);
				break;
			case DELETE:
				// A DELETE or EDIT needs a live element, meaning an earlier ADD or EDIT. Otherwise
				// it is logged and processing continues.
				if (lastChange == null || lastChange == ERepositoryChangeType.DELETE) {
					logUnexpectedChangeTypeError(path, lastChange, change);
				}
				deletedPaths.add(path);
				break;
			case EDIT:
				if (lastChange == null || lastChange == ERepositoryChangeType.DELETE) {
					logUnexpectedChangeTypeError(path, lastChange, change);
				}
				values.add(path, new ElementHistoryEntry(change, timestamp));
				break;
			default:
				// Any type not handled above, such as ORIGIN_CHANGE, stops the whole update.
				throw new AssertionError("RepositoryChangeEntry should not contain ORIGIN_CHANGE entries!");
			}
		}
	}

	/**
	 * Logs an error for a change type error detected early (should be an indication of duplicate/overlapping
	 * connectors).
	 */
	private void logUnexpectedChangeTypeError(String path, ERepositoryChangeType lastChangeType,
			ERepositoryChangeType changeType) {
		String message;
		if (lastChangeType != null) {
			message = "Obtained " + changeType + " after " + lastChangeType + " for ";
		} else {
			message = "Obtained " + changeType + " for previously unseen path ";
		}
		// Only logs the error; the caller continues with the change as given.
		getLogger().error(message + path + ". Check for potential overlap of repository connectors");
	}

	/** Applies the history matching heuristics. */
	private void applyHistoryMatchingHeuristics(Set<String> addedPaths, Set<String> deletedPaths,
			PairList<String, ElementHistoryEntry> values) throws SolmeRioException {
		for (IElementHistoryMatcher matcher : matchers) {
			// Each matcher gets the current added set, which earlier matchers may already have
			// shrunk, and returns entries keyed by path.
			Map<String, ElementHistoryEntry> result = matcher.match(addedPaths, deletedPaths, timestamp);
			for (Map.Entry<String, ElementHistoryEntry> entry : result.entrySet()) {
				values.add(entry.getKey(), entry.getValue());
				// A claimed path leaves the added set, so it does not also get a plain ADD entry
				// below.
				addedPaths.remove(entry.getKey());
			}
		}

		for (String added : addedPaths) {
			values.add(added, new ElementHistoryEntry(ERepositoryChangeType.ADD, timestamp));
		}

		// Deleted paths are never removed by matching, so each one gets a DELETE entry.
		for (String deleted : deletedPaths) {
			values.add(deleted, new ElementHistoryEntry(ERepositoryChangeType.DELETE, timestamp));
		}
	}
}
