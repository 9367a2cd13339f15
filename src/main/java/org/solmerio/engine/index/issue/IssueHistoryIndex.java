package org.solmerio.engine.index.issue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;
import org.solmerio.engine.persistence.index.keyed.UnbranchedKeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index containing historical data on a set of Issues.
 */
@Index(name = IssueHistoryIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class IssueHistoryIndex extends UnbranchedKeyedObjectIndexBase<MelnevoIssue> implements IProjectIndex {

	/**
	 * Name of the index.
	 */
	public static final String INDEX_NAME = "issue-history";

	/**
	 * Describer for issues.
	 */
	private static final IKeyedObjectDescriber<MelnevoIssue> DESCRIBER = new IssueDescriber();

	/** Constructor. */
	public IssueHistoryIndex(IStore store) {
		// All issues share one stateless describer instance.
		super(store, DESCRIBER);
	}

	/** Performs no rollback. */
	public void performRollback(Map<String, Long> timestampByBranch) {
		// intentionally empty
	}

	/** Describer for Issues. */
	private static class IssueDescriber extends KeyedObjectDescriberBase<MelnevoIssue> {

		/**
		 * Maps names of default properties of the issues to their value accessors.
		 */
		private Map<String, Function<MelnevoIssue, String>> defaultValueAccessors = new HashMap<>();

		{
			// The casts pin the lambda type for the map; the key names are also the key list that
			// getKeys reports for every issue.
			defaultValueAccessors.put("subject", (Function<MelnevoIssue, String>) MelnevoIssue::getSubject);
			defaultValueAccessors.put("id", (Function<MelnevoIssue, String>) MelnevoIssue::getId);
			defaultValueAccessors.put("assignee", (Function<MelnevoIssue, String>) MelnevoIssue::getAssignee);
			defaultValueAccessors.put("author", (Function<MelnevoIssue, String>) MelnevoIssue::getAuthor);
			defaultValueAccessors.put("created", (Function<MelnevoIssue, String>) (issue) -> EKeyedObjectType.timestampToDateString(issue.getCreated()));
			defaultValueAccessors.put("updated", (Function<MelnevoIssue, String>) (issue) -> EKeyedObjectType.timestampToDateString(issue.getUpdated()));
			defaultValueAccessors.put("status", (Function<MelnevoIssue, String>) MelnevoIssue::getStatus);
			// Stored as "true" or "false" because every value accessor must return a String.
			defaultValueAccessors.put("closed", (Function<MelnevoIssue, String>) (issue) -> Boolean.toString(issue.isClosed()));
			// A missing parent is stored as an empty string rather than null.
			defaultValueAccessors.put("parent", (Function<MelnevoIssue, String>) (issue) -> StringUtils.emptyIfNull(issue.getParentId()));
		}

		/** {@inheritDoc} */
		@Override
		public String getId(MelnevoIssue object) {
			return object.getId();
		}

		/** Issue IDs are absolute, so the sub ID is returned unchanged. */
		@Override
		public String ensureIsAbsoluteId(String subId, String threadId) {
			return subId;
		}

		/** Compares issues by the value of the field, as the field's type orders values. */
		@Override
		public Comparator<MelnevoIssue> getValueComparator(String fieldName) {
			return Comparator.comparing(getValueAccessor(fieldName), getComparator(getType(fieldName)));
		}

		/** {@inheritDoc} */
		@Override
		public List<String> getKeys(MelnevoIssue object) {
			List<String> result = new ArrayList<>();

			result.addAll(defaultValueAccessors.keySet());
			// Additional field names that equal a default name show up twice in the list.
			result.addAll(object.getAdditionalFieldNames());

			return result;
		}

		/**
		 * Returns the accessor for a default property or, otherwise, one reading
		 * the additional field with the given key.
		 */
		public Function<MelnevoIssue, String> getValueAccessor(String key) {
			Function<MelnevoIssue, String> accessor = defaultValueAccessors.get(key);
			if (accessor != null) {
				return accessor;
			}
			// Keys that are not defaults are read lazily from the issue's additional fields.
			return (issue) -> issue.getAdditionalFieldValue(key);
		}

		/** Returns the type of the value stored under the given key. */
		public EKeyedObjectType getType(String key) {
			// Only created and updated are dates, which matches the accessors that format
			// timestamps.
			switch(key) {
			case "created": // fall through
			case "updated":
				return EKeyedObjectType.DATE;
			default:
				return EKeyedObjectType.STRING;
			}
		}

		/** {@inheritDoc} */
		@Override
		public byte[] serialize(MelnevoIssue value) throws StorageException {
			return StorageUtils.serialize(value);
		}

		/** {@inheritDoc} */
		@Override
		public MelnevoIssue deserialize(byte[] value) throws StorageException {
			return (MelnevoIssue) StorageUtils.deserialize(value);
		}

	}
}
