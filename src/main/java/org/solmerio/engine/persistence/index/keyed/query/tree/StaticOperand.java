package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.parser.EQueryTimeSuffix;
import org.solmerio.lib.commons.string.StringUtils;

/** A static operand like 42 or Hello. */
public class StaticOperand {

	private final String value;

	/** Creates a new static operand with the literal value. */
	public StaticOperand(String value) {
		this.value = value;
	}

	/** @return the literal string value. */
	public String getAsString() {
		return value;
	}

	/** @return the value converted to the given type. */
	public Object convertTo(EKeyedObjectType type) throws QueryCompilationException {
		// Any other type, including the list and map types other than STRING_LIST, is rejected
		// with a compilation error.
		switch (type) {
		case NUMBER:
			return parseNumber(value);
		case DATE:
			return normalizeDate(value);
		case STRING:
		case STRING_LIST:
			return value;
		default:
			throw new QueryCompilationException("Unknown type: " + type, type.name());
		}
	}

	/** Parses the string value into a number. */
	protected static long parseNumber(String value) throws QueryCompilationException {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			try {
				// When the value is not a plain long, it is retried as a duration, e.g. "5d".
				return parseDurationLiteral(value);
			} catch (NumberFormatException numberFormatException) {
				throw new QueryCompilationException("Could not convert " + value + " to a number!", value);
			}
		}
	}

	/**
	 * Parses a literal that might be a duration, such as 5d, and multiplies it by the factor of its time suffix.
	 */
	public static long parseDurationLiteral(String text) {
		// A bare number without a suffix is scaled by the days factor. Only the first matching
		// suffix in enum order is stripped. A remainder that does not parse throws
		// NumberFormatException.
		long factor = EQueryTimeSuffix.DAYS.getFactor();
		for (EQueryTimeSuffix suffix : EQueryTimeSuffix.values()) {
			if (text.endsWith(suffix.getSuffix())) {
				text = StringUtils.stripSuffix(text, suffix.getSuffix());
				factor = suffix.getFactor();
				break;
			}
		}
		return factor * Long.parseLong(text);
	}

	/** If needed, tries to parse this String to a date according to the ISO format specification. */
	protected static String normalizeDate(String value) throws QueryCompilationException {
		// An empty date stays empty instead of failing to parse.
		if (StringUtils.isEmpty(value)) {
			return "";
		}

		try {
			LocalDate date = LocalDate.parse(value);
			// Reformatting gives a canonical ISO string, so dates can be compared as strings.
			return DateTimeFormatter.ISO_LOCAL_DATE.format(date);
		} catch (DateTimeParseException e) {
			throw new QueryCompilationException("Could not parse " + value + " to a date: " + e.getMessage(), value);
		}
	}

	@Override
	public String toString() {
		return value;
	}
}
