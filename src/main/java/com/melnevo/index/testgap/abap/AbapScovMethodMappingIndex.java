package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodLocation;

import eu.galriro.solmerio.engine.testgap.analysis.feature.UniqueSingleKeyFeatureBase;
import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that caches ABAP SCOV feature to method mappings. This is required as those mappings are expensive to create
 * but we don't need to recalculate any mappings that don't affect any files we modified between uploads.
 */
@Index(name = AbapScovMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class AbapScovMethodMappingIndex extends StringIndex implements IProjectIndex {

	/** The name of the index, must match the annotation above. */
	public static final String INDEX_NAME = "abap-method-mappings";

	/**
	 * Used as prefix for the values, indicating that the value contains multiple associated methods. Values without the
	 * marker describe a single method location.
	 */
	private static final String MULTI_VALUE_MARKER = "##";

	/** Constructor */
	public AbapScovMethodMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores new feature to method mappings in the index.
	 * 
	 * @param mappings
	 *            The mappings to store. Uses {@link MethodLocation#toIndexKey()} as string representation.
	 */
	public void putMappings(SetMap<ScovIdFeature, MethodLocation> mappings) throws StorageException {
		PairList<String, String> keyValues = new PairList<>();
		for (ScovIdFeature feature : mappings.getKeys()) {
			Set<MethodLocation> values = mappings.getCollection(feature);
			String value;
			// A single location is stored without the marker; getMappings tells the two forms
			// apart by the prefix. An empty set is packed into the marker alone.
			if (values.size() == 1) {
				value = CollectionUtils.getAny(values).toIndexKey();
			} else {
				value = pack(values);
			}
			keyValues.add(feature.toString(), value);
		}
		this.setValues(keyValues);
	}

	/**
	 * Returns the mappings stored for a list of features.
	 * 
	 * @param features
	 *            The string representations of the features to query.
	 */
	public List<Set<MethodLocation>> getMappings(List<String> features) throws StorageException {
		List<Set<MethodLocation>> sets = new ArrayList<>();
		for (String value : this.getValues(features)) {
			if (value == null) {
				sets.add(CollectionUtils.emptySet());
				continue;
			}
			if (value.startsWith(MULTI_VALUE_MARKER)) {
				sets.add(unpack(value));
				continue;
			}
			sets.add(Collections.singleton(MethodLocation.fromIndexKey(value)));
		}
		return sets;
	}

	/**
	 * Deletes all entries with any of the given features from the index.
	 * 
	 * @param features
	 *            The features to delete.
	 */
	public void removeMappings(Set<ScovIdFeature> features) throws StorageException {
		removeValues(CollectionUtils.map(features, UniqueSingleKeyFeatureBase::toString));
	}

	/**
	 * Removes all entries associated with the given object name by deleting all keys starting with the upper-cased
	 * object name followed by '#'.
	 */
	public void removeMappingsByObjectName(String objectName) throws StorageException {
		// Relies on feature keys having the form OBJECTNAME#..., with the object name in upper
		// case.
		String prefix = objectName.toUpperCase() + '#';
		this.store.removeByPrefix(StringUtils.stringToBytes(prefix));
	}

	/** Converts the set of method locations to a single packed string. */
	private static String pack(Set<MethodLocation> locations) {
		// Values are sorted so the same set always packs into the same string. For keys a and b
		// the result is "##a##b".
		return locations.stream().map(MethodLocation::toIndexKey).sorted()
				.collect(Collectors.joining(MULTI_VALUE_MARKER, MULTI_VALUE_MARKER, ""));
	}

	/** Converts the given packed string to its containing method locations. */
	private static Set<MethodLocation> unpack(String packedValue) {
		// This assumes no index key contains "##"; such a key would be split into wrong parts.
		String[] unpackedValues = StringUtils.stripPrefix(packedValue, MULTI_VALUE_MARKER)
				.split(MULTI_VALUE_MARKER);
		return Stream.of(unpackedValues).map(MethodLocation::fromIndexKey)
				.collect(Collectors.toSet());
	}

}
