package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Container class for {@link ExternalAnalysisImportInfo}.
 */
public class ExternalAnalysisImportInfos implements Serializable, Iterable<ExternalAnalysisImportInfo<?>> {

	/** Version of this class for serializability. */
	private static final long serialVersionUID = 1;

	/** The list of contained items. */
	@JsonProperty("infos")
	private final List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	/**
	 * Constructor for json.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfos() {
		// empty constructor
	}

	/**
	 * Constructor.
	 */
	public ExternalAnalysisImportInfos(List<ExternalAnalysisImportInfo<?>> infos) {
		// The given elements are copied into the internal list, so later changes to the argument
		// list do not affect this container. A null list throws.
		this.infos.addAll(infos);
	}

	/**
	 * Constructor.
	 */
	public ExternalAnalysisImportInfos(ExternalAnalysisImportInfo<?>... infos) {
		this(Arrays.asList(infos));
	}

	/** Returns an immutable list of the contained infos. */
	public UnmodifiableList<ExternalAnalysisImportInfo<?>> getInfos() {
		return CollectionUtils.asUnmodifiable(infos);
	}

	/**
	 * Removes all infos that match the given predicate.
	 */
	public void filterInfos(Predicate<? super ExternalAnalysisImportInfo<?>> removalPredicate) {
		infos.removeIf(removalPredicate);
	}

	/**
	 * Add the given info to the list of infos.
	 */
	public void addInfo(ExternalAnalysisImportInfo<?> info) {
		infos.add(info);
	}

	/**
	 * Adds all infos.
	 */
	public void addAll(ExternalAnalysisImportInfos infosToAdd) {
		infos.addAll(infosToAdd.getInfos());
	}

	/**
	 * Returns the info at the given index.
	 */
	public ExternalAnalysisImportInfo<?> getInfo(int index) {
		// An index outside 0 to size minus 1 throws IndexOutOfBoundsException.
		return infos.get(index);
	}

	/**
	 * Returns all infos that can be cast to the given type.
	 */
	public <T extends ExternalAnalysisImportInfo<?>> List<T> filterByType(Class<T> clazz) {
		// Uses isInstance, so subclasses of the given type are included. The order of the internal
		// list is kept.
		return CollectionUtils.filterAndMap(infos, clazz::isInstance, clazz::cast);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<ExternalAnalysisImportInfo<?>> iterator() {
		// This iterates the internal list directly, so removing through the iterator changes the
		// container.
		return infos.iterator();
	}

	/**
	 * Returns all the paths for which data is contained within the infos.
	 */
	public Set<String> getContainedPaths() {
		// Infos sharing a path collapse into one entry, and insertion order is not kept.
		return new HashSet<>(CollectionUtils.map(infos, ExternalAnalysisImportInfo::getUniformPath));
	}
}
