/*
 * Builds Artifactory AQL query strings as JSON-like text. createAqlQuery combines the repository
 * filters from getRepositorySpecificFilters with an optional modified-or-created time filter, and
 * makeFetchBranchesQuery lists the folders of one repository. Both end in makeAqlQuery, which
 * wraps the filter in items.find and requests the path, name, repo and created fields. Every leaf
 * condition is built by makeSimpleQuery, which escapes field and value, and conditions are
 * combined by makeCompoundQuery, which returns a single condition unwrapped.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains util methods for creating AQL queries.
 */
public class ArtifactoryAqlUtils {

	/**
	 * Creates an AQL query for searching for archives matching the given
	 * {@link ArtifactoryRepositoryInfo}, changed since the given timestamp.
	 */
	public static String createAqlQuery(ArtifactoryRepositoryInfo repositoryInfo, long changedSinceTimestamp)
			throws StorageException {
		// if changedSinceTimestamp == 0, we are doing a full scan where the ignoreChangesOlderThan logic should not
		// be applied
		if (changedSinceTimestamp != 0) {
			// A non-zero timestamp is raised to the lower boundary when that boundary is later.
			// Example: with 7 days configured, a timestamp from 30 days ago becomes now minus 7
			// days. Without the setting the boundary is 0, so the timestamp stays as it is.
			changedSinceTimestamp = Math.max(getLowerTimestampBoundaryForChanges(repositoryInfo),
					changedSinceTimestamp);
		}
		// The repository filter is always present, so the final AND has one or two operands; with
		// only one, it collapses to the repository filter itself.
		List<String> qs = new ArrayList<>();
		qs.add(getRepositorySpecificFilters(repositoryInfo));
		if (changedSinceTimestamp != 0) {
			qs.add(makeModifiedOrCreatedSinceQuery(changedSinceTimestamp));
		}
		return makeAqlQuery(makeAndQuery(qs));
	}

	private static long getLowerTimestampBoundaryForChanges(ArtifactoryRepositoryInfo repositoryInfo) {
		// An absent setting maps to the epoch (0 millis), which can never raise a timestamp in the
		// Math.max above; DateTimeUtils.now() is the reference point otherwise.
		Instant lowerBoundary = repositoryInfo.getIgnoreChangesOlderThanDays()
				.map(days -> DateTimeUtils.now().minus(Duration.ofDays(days.intValue()))).orElse(Instant.EPOCH);
		return lowerBoundary.toEpochMilli();
	}

	private static String getRepositorySpecificFilters(ArtifactoryRepositoryInfo info) {
		List<String> nameSearchPatterns = info.getNameSearchPatterns();
		List<String> pathSearchPatterns = info.getPathSearchPatterns();

		List<String> qs = new ArrayList<>();
		// The info getters have already dropped empty entries. Each non-empty list becomes an OR
		// of $match conditions; for example, ["*.zip"] alone gives {"name":{"$match":"*.zip"}}
		// because a single operand is not wrapped.
		if (!nameSearchPatterns.isEmpty()) {
			qs.add(makeOrQuery(CollectionUtils.map(nameSearchPatterns, p -> makeMatchQuery("name", p))));
		}

		if (!pathSearchPatterns.isEmpty()) {
			qs.add(makeOrQuery(CollectionUtils.map(pathSearchPatterns, p -> makeMatchQuery("path", p))));
		}
		// The repository condition is added unconditionally, so the returned AND is never empty.
		qs.add(makeEqualQuery("repo", info.getRepositoryOrBucketName()));

		return makeAndQuery(qs);
	}

	private static String makeAqlQuery(String filterQuery) {
		return "items.find(" + filterQuery + ").include(\"path\", \"name\", \"repo\", \"created\")";
	}

	private static String getTimestampAsString(long timestamp) {
		// Negative values fail this assertion; accepted values are rendered with the shared
		// artifact store formatter in the JVM's default time zone.
		CCSMAssert.isFalse(timestamp < 0, "Timestamp for query may not be negative.");

		return SimpleArtifactStoreClientBase.DATE_FORMATTER
				.format(Instant.ofEpochMilli(timestamp).atZone(TimeZone.getDefault().toZoneId()));
	}

	private static String makeModifiedOrCreatedSinceQuery(@Nullable Long timestamp) {
		// Null is treated as 0, the epoch.
		if (timestamp == null) {
			timestamp = 0L;
		}
		return makeOrQuery(
				makeGtQuery("modified", getTimestampAsString(timestamp)),
				makeGtQuery("created", getTimestampAsString(timestamp)));
	}

	/**
	 * Creates a query which returns all folders within the given repository.
	 */
	public static String makeFetchBranchesQuery(String repositoryName) {
		List<String> qs = new ArrayList<>();
		qs.add(makeEqualQuery("repo", repositoryName));
		qs.add(makeEqualQuery("type", "folder"));
		return makeAqlQuery(makeAndQuery(qs));
	}

	private static String makeGtQuery(String field, String value) {
		return makeSimpleQuery("$gt", field, value);
	}

	private static String makeMatchQuery(String field, String value) {
		return makeSimpleQuery("$match", field, value);
	}

	private static String makeEqualQuery(String field, String value) {
		return makeSimpleQuery("$eq", field, value);
	}

	private static String makeSimpleQuery(String type, String field, String value) {
		field = sanitizeUserInput(field);
		value = sanitizeUserInput(value);
		// Produces, for example, {"repo":{"$eq":"libs"}}; ensureStartsWith leaves the operator
		// unchanged because all callers here already pass a leading "$".
		return "{" + "\"" + field + "\":{\"" + StringUtils.ensureStartsWith(type, "$") + "\":\"" +
				value + "\"}" + "}";
	}

	/** Escapes backslashes and double quotes so the value stays inside its JSON string literal. */
	private static String sanitizeUserInput(String s) {
		// Backslashes are escaped before quotes so that the backslashes added in front of quotes
		// are not doubled again.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String makeOrQuery(String... queries) {
		return makeCompoundQuery("$or", queries);
	}

	private static String makeOrQuery(List<String> queries) {
		return makeCompoundQuery("$or", queries.toArray(String[]::new));
	}

	private static String makeAndQuery(List<String> queries) {
		return makeCompoundQuery("$and", queries.toArray(String[]::new));
	}

	private static String makeCompoundQuery(String condition, String... queries) {
		if (queries == null) {
			return "";
		}
		// A single operand is returned as is; an empty array still produces an operator with an
		// empty list.
		if (queries.length == 1) {
			return queries[0];
		}
		// For example, two conditions a and b give {"$or": [a,b]}.
		return "{\"" + StringUtils.ensureStartsWith(condition, "$") + "\": [" +
				StringUtils.concat(queries, ",") + "]}";
	}
}
