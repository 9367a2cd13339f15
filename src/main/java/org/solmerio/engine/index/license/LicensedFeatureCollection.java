package org.solmerio.engine.index.license;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This collection represents a collection of licensed features, i.e. the enum
 * values that are available via a license.
 * 
 */
public class LicensedFeatureCollection<E extends Enum<E>> {

	/** A set of licensed features. */
	@JsonProperty("features")
	private final Set<E> features;

	/**
	 * A comma separated String of the licensed features ({@link #features})
	 */
	@JsonProperty("featuresAsString")
	private final String featuresAsString;

	/** Defines the order for enum values. */
	private static final Comparator<Enum<?>> FEATURE_COMPARATOR = Comparator
			.comparing(String::valueOf);

	/**
	 * @param features
	 *            {@link #features}
	 */
	public LicensedFeatureCollection(Collection<E> features) {
		// The collection is copied into a new set, so later changes to the caller's collection
		// have no effect and duplicates collapse.
		this.features = new HashSet<>(features);
		// Sorting by the enum's string form makes the text independent of input order: {B, A}
		// gives "A,B".
		this.featuresAsString = StringUtils
				.concat(CollectionUtils.sort(features, FEATURE_COMPARATOR), ",");
	}

	/**
	 * @param descriptiveName
	 *            Short description of the values, e.g. cluster mode
	 * @param featuresAsString
	 *            {@link #featuresAsString}
	 * @param enumType
	 *            Class of the enum
	 */
	public LicensedFeatureCollection(String descriptiveName,
			String featuresAsString, Class<E> enumType, ILogger logger) {
		this.features = parseEnumList(descriptiveName, featuresAsString,
				enumType, logger);
		// The raw string is kept as given, so it may still list unknown or differently cased
		// values that are missing from features.
		this.featuresAsString = featuresAsString;
	}

	/**
	 * Parses an enum list, logging provided, but unknown values.
	 *
	 * @param descriptiveName
	 *            Short description of the values, e.g. cluster mode
	 * @param string
	 *            A list of values of the provided enum.
	 * @param enumType
	 *            Class of the enum
	 * @return the set of values.
	 */
	private static <T extends Enum<T>> Set<T> parseEnumList(
			String descriptiveName, String string, Class<T> enumType,
			ILogger logger) {
		EnumSet<T> values = EnumSet.noneOf(enumType);

		// Empty entries are skipped, so "", "A,,B" and a trailing comma cause no errors; "" gives
		// an empty set.
		for (String stringValue : string.split(",")) {
			if (!StringUtils.isEmpty(stringValue)) {
				T value = EnumUtils.valueOfIgnoreCase(enumType, stringValue);
				if (value == null) {
					// Unknown values are logged and dropped rather than failing, so a license that
					// names extra features still loads.
					logger.error(descriptiveName + " "
							+ StringUtils.toFirstUpper(stringValue)
							+ " is licensed but not supported by this Melnevo version");
				} else {
					values.add(value);
				}
			}
		}
		return values;
	}

	/** Returns an immutable set of the licensed features. */
	public UnmodifiableSet<E> getFeatures() {
		return CollectionUtils.asUnmodifiable(features);
	}

	/**
	 * Returns all licensed features as a comma separated String.
	 */
	public String getFeaturesAsString() {
		return featuresAsString;
	}
}
