package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.lib.commons.string.StringUtils;

/** Base parser to share fields between the binary queries. */
public abstract class BasicQueryBase implements IQuery {

	/** Attribute this query works on */
	protected final String attribute;

	/** Value this query is comparing against */
	protected final String value;

	/** Constructor */
	public BasicQueryBase(String attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

	@Override
	public String toString() {
		return "(" + attribute + " " + getReadableOperator() + " " + value + ")";
	}

	/** Returns the readable operator to use when converting to a string. */
	protected abstract String getReadableOperator();

	/**
	 * Tries to convert the given value to a number. Fails otherwise.
	 * 
	 * @param value
	 *            the string value supposed to be a number.
	 * @return the parsed numeric value.
	 */
	protected static long parseNumber(String value) throws QueryCompilationException {
		try {
			// Accepts only plain decimal longs; "1.5", "1e3" or values beyond the long range are
			// rejected as compilation errors.
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new QueryCompilationException("Could not convert " + value + " to a number!", value);
		}
	}

	/**
	 * Tries to convert the given value to a date. Fails otherwise.
	 * 
	 * @param value
	 *            the string value supposed to be a date.
	 * @return the date in standard ISO format.
	 */
	protected static String normalizeDate(String value) throws QueryCompilationException {
		// Null or empty input yields an empty string instead of an error, so an empty date
		// compares equal to objects whose missing date was mapped to "" by the safe accessor.
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		try {
			// LocalDate.parse accepts only the ISO form yyyy-MM-dd, so "2020-1-5" fails here; the
			// result re-formats to the same canonical form that the string comparisons rely on.
			LocalDate date = LocalDate.parse(value);
			return DateTimeFormatter.ISO_LOCAL_DATE.format(date);
		} catch (DateTimeParseException e) {
			throw new QueryCompilationException("Could not parse " + value + " to a date!", value);
		}
	}

	/**
	 * Returns an attribute accessor that returns "0" for missing numbers and
	 * empty strings for other missing values instead of null.
	 */
	@SuppressWarnings("deprecation")
	protected static <T> Function<T, String> getSafeAttributeAccessor(ICompilationContext<T> context, String attribute,
			String comparisonValue) throws QueryCompilationException {
		Function<T, String> attributeAccessor = context.getAttributeAccessor(attribute, comparisonValue);
		EKeyedObjectType type = context.getAttributeType(attribute);

		switch (type) {
		case NUMBER:
			// Missing numbers become "0" so callers can pass the result straight to Long.parseLong
			// without a null check; a missing value therefore behaves as zero in comparisons.
			return attributeAccessor.andThen(value -> StringUtils.defaultIfNull(value, "0"));
		// Dates are treated as strings because ISO yyyy-MM-dd order matches chronological order,
		// e.g. "2019-12-31" < "2020-01-01".
		case DATE:
			// fall through
		case STRING:
			return attributeAccessor.andThen(StringUtils::emptyIfNull);
		default:
			throw new QueryCompilationException("Unknown type: " + type, type.name());
		}
	}
}
