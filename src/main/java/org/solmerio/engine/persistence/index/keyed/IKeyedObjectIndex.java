package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A sort of index for objects and their sub-objects (see keys).
 * 
 */
public interface IKeyedObjectIndex<T> {

	/**
	 * Returns all known IDs.
	 */
	public Set<String> getAllIds() throws StorageException;

	public IKeyedObjectDescriber<T> getDescriber();

	/**
	 * Get all sub-objects of the entity identified by the specific ID.
	 */
	public T getById(String id) throws StorageException;

	/**
	 * Get sub-objects of all entities identified by the specific ID.
	 * 
	 * @param ids
	 *            the entity identifiers.
	 * @return the requested sub-objects.
	 * @throws StorageException
	 *             in case of an error.
	 */
	public default List<T> getByIds(Collection<String> ids) throws StorageException {
		// The default fetches one ID at a time; implementations can override it with a batch read.
		List<T> result = new ArrayList<>(ids.size());
		for (String id : ids) {
			result.add(getById(id));
		}
		return result;
	}

	/**
	 * Look up individual keys.
	 * <p>
	 * Note: We assume that ids and fields are unique (we don't create artificial
	 * duplications for nicer code). This also implies a one-to-one relation between
	 * ids and values here.
	 *
	 * @param filters
	 *            field-filters, where each pair represents a field-filter. The first
	 *            entry is the field name and the second entry is a regular
	 *            expression. For example Field: "IssueType", Value: "Challenge" ~
	 *            all issues of type "challenge" Field: "Type" Value: "FIX|Pattern" ~
	 *            RBC whose type ends with "fix" or "pattern" Field: "Severity"
	 *            Value: "(?!minor|major)" ~ RBC whose severity is not minor or
	 *            major.
	 * @return every result is a pair of entityId and a map of fieldNames that were
	 *         requested.
	 */
	public List<TimedShallowObjectState> query(List<String> ids, PairList<String, String> filters)
			throws StorageException;

	/**
	 * Query in addition to the supplied filters, makes sure that results contain
	 * (and are filtered for) all given getAlwaysQueryColumns.
	 */
	public default Collection<String> getAlwaysQueryColumns() {
		// By default no columns are added beyond the caller's filters.
		return Collections.emptyList();
	}

	/**
	 * Look up individual keys. Does the same as query(ids, fields), but for a
	 * given timestamp.
	 *
	 * @param timestamp
	 *            only find objects that were valid at this time.
	 */
	public List<TimedShallowObjectState> query(List<String> ids, PairList<String, String> fieldValues, long timestamp)
			throws StorageException;

	/** Get a list of (name, EKeyedObjectType) for all known columns. */
	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException;

	/**
	 * @param name
	 *            The name of the field to get the type for.
	 *
	 * @return The {@link EKeyedObjectType} for the column with the given name. The
	 *         column might not exist.
	 */
	public EKeyedObjectType getColumnType(String name) throws StorageException;

	/**
	 * Looks up the type of the given column. Unknown columns are treated as
	 * strings.
	 */
	public static EKeyedObjectType getColumnType(String columnName, PairList<String, EKeyedObjectType> columns) {
		// Only the first column with this name counts if the list holds duplicates.
		Optional<Integer> columnIndex = columns.indexOfFirst(columnName);
		if (columnIndex.isPresent()) {
			return columns.getSecond(columnIndex.get());
		}
		// An unknown column falls back to STRING, so callers never get null; getKnownValues and
		// comparisons then treat it as text.
		return EKeyedObjectType.STRING;
	}

	/**
	 * Returns the values of all keys for the given column. Also see
	 * {@link IKeyedObjectDescriber#getKeys(Object)}
	 */
	public List<String> getKnownValues(String columnName) throws StorageException;

}
