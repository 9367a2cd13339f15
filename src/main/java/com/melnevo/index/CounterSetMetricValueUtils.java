package com.melnevo.index;

import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for metric values that are or contain a {@link CounterSet}, and thus conform to the
 * {@link ICounterSetMetricValue}.
 */
public final class CounterSetMetricValueUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	private CounterSetMetricValueUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Converts a {@link CounterSet} that may be keyed by arbitrary objects (in java, all metric values conform to
	 * {@code CounterSet<?>} and thus can have non-string keys) into a {@link CounterSet} keyed with the UI-readable
	 * names of the values. <br>
	 * The returned {@link CounterSet} will not contain the metric values themselves. Only possible values found in this
	 * and thus present metric will be present in the returned {@link CounterSet}.
	 */
	public static CounterSet<String> toUiCounterSet(CounterSet<?> counterSet) {
		// A string-keyed set comes back as the same instance, not a copy; any other set is copied
		// with its keys renamed.
		return asStringKeyedCounterSet(counterSet).orElseGet(() ->
				convertKeysToUiNames(counterSet));
	}

	/**
	 * Like {@link #toUiCounterSet(CounterSet)}, but the resulting {@link CounterSet} will containt the readable names
	 * of all possible {@link ICounterSetMetricValue}s even if they are not present in the original {@code counterSet}.
	 * The resulting {@link CounterSet} will contain zero values for these entries.
	 */
	public static CounterSet<String> toUiCounterSetWithAllPossibleValues(CounterSet<?> counterSet) {
		// A string-keyed set is returned without zero entries, since the possible names come only
		// from ICounterSetMetricValue keys.
		return asStringKeyedCounterSet(counterSet).orElseGet(() ->
				convertReservingAllPossibleValues(counterSet));
	}

	/**
	 * Returns the {@code CounterSet}'s {@link ICounterSetMetricValue#allUiMetricValueNames()} or, if
	 * {@code counterSetWithNonStringKeys} is not keyed by {@link ICounterSetMetricValue}s, each key from
	 * {@code counterSetWithNonStringKeys} is mapped to a string using
	 * {@link CounterSetMetricValueUtils#toUiMetricValueName(Object)}.
	 */
	public static Collection<String> getPossibleUiMetricValueNames(CounterSet<?> counterSetWithNonStringKeys) {
		// Only one arbitrary key is inspected, and all keys are taken to be of its type, so its
		// full name list stands for the whole set. Otherwise only the names of the keys present
		// are returned.
		if (CollectionUtils.getAny(counterSetWithNonStringKeys.getKeys()) instanceof ICounterSetMetricValue metricValue) {
			return metricValue.allUiMetricValueNames();
		}

		return counterSetWithNonStringKeys.getKeys().stream()
				.map(CounterSetMetricValueUtils::toUiMetricValueName)
				.toList();
	}


	/**
	 * If given a {@link String} object, that {@link String} is returned. If instead an {@link ICounterSetMetricValue}
	 * is given, its {@link ICounterSetMetricValue#toUiMetricValueName()} is returned.
	 * <p>
	 * Otherwise, an error is logged and the return value is {@code metricValue.toString()}.
	 */
	public static String toUiMetricValueName(Object metricValue) {
		if (metricValue instanceof String stringValue) {
			return stringValue;
		}

		if (metricValue instanceof ICounterSetMetricValue counterSetMetricValue) {
			return counterSetMetricValue.toUiMetricValueName();
		}

		LOGGER.error(
				"Found metric value {} which is neither a String nor an ICounterSetMetricValue. Using the result of " +
						"`toString()` as its readable name.", metricValue);
		// Keys that are neither strings nor metric values fall back to toString, so their names
		// depend on that implementation.
		return metricValue.toString();
	}

	/** If possible, casts a {@code CounterSet<?>} to a {@code CounterSet<String>}; otherwise returns empty. */
	@SuppressWarnings("unchecked") // We check the keys' instanceofs before casting, so we know the cast is safe
	private static Optional<CounterSet<String>> asStringKeyedCounterSet(CounterSet<?> counterSet) {
		// The whole set is judged by one key. When no key is found, the set is treated as
		// string-keyed and returned as is.
		Object anyKey = CollectionUtils.getAny(counterSet.getKeys());
		if (anyKey != null && !(anyKey instanceof String)) {
			return Optional.empty();
		}
		// This is the input instance itself, so changes made to the result also change the
		// caller's set.
		CounterSet<String> stringKeyedCounterSet = (CounterSet<String>) counterSet;
		return Optional.of(stringKeyedCounterSet);
	}

	/**
	 * Reserves all possible values of an {@link ICounterSetMetricValue}-keyed {@link CounterSet} after converting it
	 * to a {@code CounterSet<String>}.
	 */
	private static CounterSet<String> convertReservingAllPossibleValues(CounterSet<?> counterSet) {
		CounterSet<String> uiCounterSet = convertKeysToUiNames(counterSet);
		for (String possibleValue : getPossibleUiMetricValueNames(counterSet)) {
			// An increment of 0 adds missing names with count 0 and leaves existing counts alone;
			// for example, {A:3} with possible names {A, B} gives {A:3, B:0}.
			uiCounterSet.inc(possibleValue, 0);
		}
		return uiCounterSet;
	}

	/**
	 * Converts the keys of the given {@link CounterSet} to their UI names using
	 * {@link #toUiMetricValueName(Object)}, keeping their counts.
	 */
	private static <T> CounterSet<String> convertKeysToUiNames(CounterSet<T> counterSet) {
		CounterSet<String> uiCounterSet = new CounterSet<>();
		for (T key : counterSet.getKeys()) {
			// inc rather than set, so keys mapping to the same UI name have their counts summed;
			// for example, 2 and 5 give 7.
			uiCounterSet.inc(toUiMetricValueName(key), counterSet.getValue(key));
		}
		return uiCounterSet;
	}
}
