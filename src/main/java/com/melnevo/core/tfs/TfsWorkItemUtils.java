package com.melnevo.core.tfs;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

/** Utils used in interactions with TFS work items.*/
public class TfsWorkItemUtils {

	private static final String WORK_ITEM_URL_PART = "/_workitems/edit/";
	/**
	 * Date formatter for the date time serialization used by TFS, with an optional fraction of two or three
	 * decimals, followed by the zone.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd'T'HH:mm:ss").optionalStart().appendLiteral('.')
			.appendFraction(ChronoField.MICRO_OF_SECOND, 2, 3, false).optionalEnd().appendZoneId().toFormatter();

	/**
	 * Interprets the work item query (WIQL) based on the provided parameters.
	 */
	public static String createWiqlQueryString(long changedOnOrAfterTimestamp, Collection<String> projects,
										 Collection<String> areaPaths, boolean areaIncludesSubItems,
										 Collection<String> itemTypes, List<String> fields) {
		StringBuilder wiql = new StringBuilder();

		wiql.append("Select [");
		// Field names are wrapped in brackets and joined. For example, [A, B] gives "Select [A],
		// [B] from WorkItems".
		wiql.append(StringUtils.concat(fields, "], ["));
		wiql.append("] from WorkItems");

		boolean hasWhere = false;
		// A negative timestamp turns off the date filter. 0 still filters from the epoch start.
		if (changedOnOrAfterTimestamp >= 0) {
			hasWhere = true;
			// This is always the first condition, so it may begin the clause with "Where"
			// unconditionally.
			appendWhereGreaterEqualClause(wiql, "System.ChangedDate",
					convertTimestampToDateString(changedOnOrAfterTimestamp));
		}
		// Each helper returns whether a Where has been written yet, so later conditions are joined
		// with AND instead of opening a second Where.
		hasWhere = appendWhereInClause(wiql, hasWhere, "System.TeamProject", projects);

		// "under" also matches child area paths, while "in" matches only the exact listed paths.
		if (areaIncludesSubItems) {
			hasWhere = appendWhereUnderClause(wiql, hasWhere, "System.AreaPath", areaPaths);
		} else {
			hasWhere = appendWhereInClause(wiql, hasWhere, "System.AreaPath", areaPaths);
		}

		// The return value is dropped because no condition follows.
		appendWhereInClause(wiql, hasWhere, "System.WorkItemType", itemTypes);

		return wiql.toString();
	}

	private static boolean appendWhereInClause(StringBuilder wiql, boolean hasWhere, String field,
			Collection<String> values) {
		// An empty collection adds no condition rather than an empty "in ()" list.
		if (values.isEmpty()) {
			return hasWhere;
		}
		startWhereClause(wiql, hasWhere);
		wiql.append(" [");
		wiql.append(field);
		wiql.append("] in ('");
		wiql.append(StringUtils.concat(
				values.stream().map(TfsWorkItemUtils::escapeWiqlValue).collect(Collectors.toList()), "','"));
		wiql.append("')");
		return true;
	}

	private static boolean appendWhereUnderClause(StringBuilder wiql, boolean hasWhere, String field,
			Collection<String> values) {
		if (values.isEmpty()) {
			return hasWhere;
		}
		startWhereClause(wiql, hasWhere);
		// The OR terms are wrapped in parentheses so they do not bind across the surrounding ANDs.
		wiql.append(" (");
		boolean first = true;
		for (String value : values) {
			if (!first) {
				wiql.append(" OR");
			}
			first = false;
			wiql.append(" [");
			wiql.append(field);
			wiql.append("] under '");
			wiql.append(escapeWiqlValue(value));
			wiql.append("'");
		}
		wiql.append(")");
		return true;
	}

	/** Escapes single quotes in a value used inside a quoted WIQL string literal. */
	private static String escapeWiqlValue(String value) {
		if (value == null) {
			return null;
		}
		// Doubling quotes keeps a value like "O'Neil" inside its literal as 'O''Neil'.
		return value.replace("'", "''");
	}

	private static void startWhereClause(StringBuilder wiql, boolean hasWhere) {
		if (hasWhere) {
			wiql.append(" AND");
		} else {
			wiql.append(" Where");
		}
	}

	private static void appendWhereGreaterEqualClause(StringBuilder wiql, String field, String value) {
		startWhereClause(wiql, false);
		wiql.append(" [");
		wiql.append(field);
		wiql.append("] >= '");
		// Not escaped, because the value always comes from convertTimestampToDateString.
		wiql.append(value);
		wiql.append("'");
	}

	/**
	 * Creates a link to the WorkItem with the given specific workItemId and organisation/project
	 */
	public static String createWorkItemLink(String url, String workItemId, String projectName) {
		return StringUtils.ensureEndsWith(url, "/") + projectName + WORK_ITEM_URL_PART + workItemId;
	}

	/** Converts the provided timestamp into a millisecond unix epoch timestamp */
	public static long convertDateTimeStringToTimestamp(String instant) {
		// This accepts seconds with no fraction or with 2–3 decimals, followed by a zone such as
		// "Z". More decimals fail with a DateTimeParseException.
		return ZonedDateTime.parse(instant, DATE_TIME_FORMATTER).toInstant().toEpochMilli();
	}

	/** Converts the provided timestamp into a date string supported by TFS */
	public static String convertTimestampToDateString(long timestamp) {
		// Only the UTC date is kept, so the time of day is dropped. For example, 86399999 gives
		// "1970-01-01". The >= filter therefore starts at the beginning of that UTC day.
		DateTimeFormatter dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC);
		return dateFormatter.format(Instant.ofEpochMilli(timestamp));
	}
}
