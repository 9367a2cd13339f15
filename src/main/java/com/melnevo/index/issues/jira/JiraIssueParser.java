package com.melnevo.index.issues.jira;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import com.melnevo.index.issues.BugTrackerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Transforms the JIRA JSON objects into {@link MelnevoIssue}s.
 */
public class JiraIssueParser {

	/** The key for the total issues count in the JIRA JSON objects */
	private static final String TOTAL_ISSUES_KEY = "total";

	/** The key for the list of issues in the JIRA JSON objects */
	private static final String ISSUES_KEY = "issues";

	/** The key of the custom field objects for the name */
	private static final String NAME_KEY = "name";

	/** The key of the custom field objects for the value */
    private static final String VALUE_KEY = "value";

	/**
	 * The beginning of a link to the dev-tools page. If that link is used, we would lose the the information in fromString
	 */
	private static final String DEV_STATUS_PREFIX = "{summaryBean=com.atlassian.jira.plugin.devstatus";

	/**
	 * If a link to the dev-tools page is found, we replace it with that marker
	 */
	private static final String NOT_SUPPORTED_VALUE = "Unsupported value";

	/** The key of the JSON object for the fields */
	private static final String FIELDS_KEY = "fields";

	private static final String COMMA = ",";

	/**
	 * The fields that should be fetched.
	 */
	public static final List<String> FIELDS = Arrays.asList("summary", "assignee", "reporter", "description", "created",
			"updated", "status", "resolution", "priority", "issuetype", "issuelinks", "components", "fixVersions",
			"labels");

	/** The name of the custom field holding the sprints */
	private static final String CUSTOM_FIELD_SPRINT_NAME = "Sprint";

	private final String detailsUrl;
	private final List<CustomJiraField> customFields;
	private final Map<String, CustomJiraField> customJiraFieldsById;
	private final JiraSynchronizer jiraSynchronizer;
	private final ILogger logger;

	/**
	 * Creates a Parser with the JIRA base URL
	 * 
	 * @param url JIRA base URL
	 * @param customFields All custom fields that should be queried from JIRA.
	 * @param jiraSynchronizer to materialize gathered data into the index.
	 * @param logger the logger to use.
	 */
	public JiraIssueParser(String url, List<CustomJiraField> customFields, JiraSynchronizer jiraSynchronizer,
			ILogger logger) {
		detailsUrl = url;
		this.customFields = customFields;
		this.jiraSynchronizer = jiraSynchronizer;
		this.logger = logger;
		// Duplicate field ids make Collectors.toMap throw IllegalStateException, so each custom
		// field id must be unique.
		customJiraFieldsById = customFields.stream()
				.collect(Collectors.toMap(CustomJiraField::getFieldId, x -> x));
	}

	/**
	 * Returns a pair containing the total bug count in JIRA and the issues based on the page returned by JIRA
	 * 
	 * @throws BugTrackerException Thrown if the JSON string can't be parsed
	 */
	public Pair<Integer, List<MelnevoIssue>> parseJson(String json, boolean faultTolerant, long startTimestamp,
			long lastScanTimestamp) throws BugTrackerException {
		try {
			JsonNode parseResult = JsonUtils.deserializeFromJson(json);
			return parseIssuesWithHistory(faultTolerant, parseResult, startTimestamp, lastScanTimestamp);
		} catch (SolmeRioException e) {
			throw new BugTrackerException("Could not parse json object from " + json, e);
		}
	}

	/**
	 * Parses the given JSON object and returns a pair which contains the total number of issues and the ones we managed
	 * to parse.
	 * 
	 * @param faultTolerant If true, we ignore any issues we fail to parse
	 */
	private Pair<Integer, List<MelnevoIssue>> parseIssuesWithHistory(boolean faultTolerant, JsonNode jsonNode,
			long startTimestamp, long lastScanTimestamp) throws BugTrackerException, StorageException {
		// A missing "total" is treated as an empty page: the result is 0 with no issues, and the
		// issue array is not read.
		JsonNode totalIssuesElement = jsonNode.get(TOTAL_ISSUES_KEY);

		List<MelnevoIssue> issues = new ArrayList<>();
		int totalIssues;
		if (totalIssuesElement == null) {
			logger.error("Total issues information not available");
			totalIssues = 0;
		} else {
			totalIssues = jsonNode.get(TOTAL_ISSUES_KEY).asInt();
			// Non-object entries in the issue array are dropped with a warning and are never
			// parsed.
			List<JsonNode> issuesJsonNodes = convertToJsonNodes((ArrayNode) jsonNode.get(ISSUES_KEY));

			// Entries without a "key" are left out of the lookup, so such issues are never counted
			// as new.
			List<String> includedKeys = CollectionUtils.filterAndMap(issuesJsonNodes, object -> object
							.get("key") != null,
					object -> object.get("key").asText());
			// This lookup runs once per page rather than once per issue; every issue of the page
			// is checked against this one set.
			Set<String> newIssues = jiraSynchronizer.filterToUnknownIssues(includedKeys);
			for (JsonNode jiraIssue : issuesJsonNodes) {
				issues.addAll(parseIssueWithHistory(jiraIssue, faultTolerant, startTimestamp, lastScanTimestamp,
						newIssues));
			}
		}
		return new Pair<>(totalIssues, issues);
	}

	/** Convert an array to a list of json objects. */
	private List<JsonNode> convertToJsonNodes(ArrayNode issuesArray) {
		List<JsonNode> issuesJsonNodes = new ArrayList<>();
		for (int i = 0; i < issuesArray.size(); i++) {
			JsonNode jiraIssue = issuesArray.get(i);
			if (!jiraIssue.isObject()) {
				logger.warn(
						"Expected json object but found " + jiraIssue.toString() + ". Ignoring this issue.");
			} else {
				issuesJsonNodes.add(jiraIssue);
			}
		}
		return issuesJsonNodes;
	}

	private List<MelnevoIssue> parseIssueWithHistory(JsonNode jsonNode, boolean faultTolerant, long startTimestamp,
			long lastScanTimestamp, Set<String> newIssues) throws BugTrackerException {
		try {
			JiraJsonIssue jiraIssue = JsonUtils.deserializeFromJson(jsonNode.toString(),
					JiraJsonIssue.class);

			String key = jiraIssue.key;

			// The custom field values are built in the same order as
			// CustomJiraField.getNames(customFields), so names and values line up by index.
			ArrayList<String> customFieldValues = parseCustomFieldValues(getObject(jsonNode,
					FIELDS_KEY), key);

			MelnevoIssue melnevoIssue = jiraIssue.toIssue(
					detailsUrl + key, (ArrayList<String>) CustomJiraField.getNames(customFields), customFieldValues);

			// Without a change log only the current state is returned, whatever the timestamps
			// are.
			if (jiraIssue.changeLog == null) {
				return Collections.singletonList(melnevoIssue);
			}

			boolean isNew = newIssues.contains(jiraIssue.key);

			// Issues already known are replayed back only to the last scan, while new issues are
			// replayed back to the start timestamp.
			long notBeforeTimestamp = lastScanTimestamp;
			if (isNew) {
				notBeforeTimestamp = startTimestamp;
			}

			return processIssueHistory(melnevoIssue, jiraIssue.changeLog, notBeforeTimestamp, isNew);
		} catch (SolmeRioException e) {
			// In fault tolerant mode a broken issue yields an empty list, so the rest of the page
			// is still processed.
			if (faultTolerant) {
				logger.warn("Skip issue", e);
				logger.debug("JSON object is: " + jsonNode);
				return Collections.emptyList();
			}
			throw new BugTrackerException("Problem when parsing: " + e.getMessage(), e);
		}
	}

	/**
	 * Applies updates from the issue history in a sensible order.
	 *
	 * @param notBeforeTimestamp   timestamp before which no updates are applied
	 * @param addEntryAtBoundaryTimestamp whether to add an issue {@link MelnevoIssue} with the state at the boundary timestamp or not
	 * @return list of {@link MelnevoIssue}s containing the first encountered state of this issue after the given timestamp
	 */
	private List<MelnevoIssue> processIssueHistory(MelnevoIssue issue,
													 JiraJsonIssue.ChangeLog changeLog, long notBeforeTimestamp, boolean addEntryAtBoundaryTimestamp) {
		List<MelnevoIssue> result = new ArrayList<>();
		// This holds the state after the newest change, and each step back gives a fresh clone of
		// it, so entries added earlier to the result are not changed later.
		MelnevoIssue issueCopy = issue;
		MelnevoIssue previous = null;
		Optional<JiraJsonIssue.HistoryEntry> boundaryEntry = Optional.empty();

		if (changeLog.histories != null) {
			List<JiraJsonIssue.HistoryEntry> histories = sortAndMergeChangeLog(changeLog);

			for (JiraJsonIssue.HistoryEntry historyEntry : histories) {
				// Histories are sorted newest first, so the first entry older than the boundary
				// ends the walk and later entries are older still.
				if (historyEntry.created.getTime() < notBeforeTimestamp) {
					boundaryEntry = Optional.of(historyEntry);
					break;
				}
				// Each state is stamped with the time of the change that produced it, and then
				// rolled back to the state from before that change.
				issueCopy.setUpdated(historyEntry.created.getTime());
				result.add(issueCopy);
				previous = issueCopy;
				issueCopy = applyHistoryEntry(issueCopy, historyEntry);
			}
		}

		// For a new issue with history both before and after the boundary, one extra state is
		// added at the boundary, holding the values in force at that time.
		if (addEntryAtBoundaryTimestamp && previous != null && boundaryEntry.isPresent()) {
			issueCopy.setUpdated(notBeforeTimestamp);
			result.add(issueCopy);
		} else {
			// Otherwise the oldest state is added at its creation time, but only if the issue was
			// created after the boundary and that time is earlier than the previous stamped state.
			if (issueCopy.getCreated() >= notBeforeTimestamp && (previous == null || previous.getUpdated() > issueCopy.getCreated())){
				issueCopy.setUpdated(issueCopy.getCreated());
				result.add(issueCopy);
			}
		}
		return result;
	}

	private static List<JiraJsonIssue.HistoryEntry> sortAndMergeChangeLog(JiraJsonIssue.ChangeLog changeLog) {
		// The entries are sorted newest first, because processIssueHistory walks backward in time.
		List<JiraJsonIssue.HistoryEntry> histories = CollectionUtils.sort(Arrays.asList(changeLog.histories),
				Comparator.comparing((JiraJsonIssue.HistoryEntry entry) -> entry.created).reversed());

		List<JiraJsonIssue.HistoryEntry> result = new ArrayList<>();
		for (JiraJsonIssue.HistoryEntry history : histories) {
			// Entries with the same creation time are merged into one, so that only a single state
			// is made for each timestamp.
			if (result.isEmpty() || CollectionUtils.getLast(result).created.after(history.created)) {
				result.add(history);
			} else {
				CollectionUtils.getLast(result).mergeIn(history);
			}
		}
		return result;
	}

	/**
	 * Applies changes using the given {@link JiraJsonIssue.HistoryEntry} to backtrack the state to older status of this issue.
	 */
	private MelnevoIssue applyHistoryEntry(MelnevoIssue issue, JiraJsonIssue.HistoryEntry historyEntry) {
		// A deep clone is needed so that the states already in the result keep their values.
		@SuppressWarnings("unchecked")
		MelnevoIssue result = SerializationUtils.cloneBySerialization(issue,
				Thread.currentThread().getContextClassLoader());
		for (JiraJsonIssue.HistoryChangeItem item : historyEntry.items) {
			// fromString holds the value from before the change, which is what undoing the change
			// needs.
			String value = item.fromString;
			switch (item.field) {
				case "summary":
					result.setSubject(value);
					break;
				case "assignee":
					result.setAssignee(value);
					break;
				case "reporter":
					result.setAuthor(value);
					break;
				case "status":
					result.setStatus(value);
					break;
				case "resolution":
					// A non-null old resolution means the issue was closed before this change.
					result.setClosed(value != null);
					break;
				default:
					// Only custom items whose id is in customJiraFieldsById are applied; other
					// fields are ignored.
					if ("custom".equals(item.fieldType)) {
						applyCustomFieldEntry(result, item, value);
					}
					break;
			}
		}
		return result;
	}

	private void applyCustomFieldEntry(MelnevoIssue result, JiraJsonIssue.HistoryChangeItem item, String value) {
		CustomJiraField customJiraField = customJiraFieldsById.get(item.field);
		if (customJiraField != null) {
			result.setCustomField(customJiraField.getName(), value);
		}
	}

	/** Extracts the values of the custom fields. */
	private ArrayList<String> parseCustomFieldValues(JsonNode jsonNode, String key) {
		ArrayList<String> customFieldValues = new ArrayList<>();
		for (CustomJiraField customField : this.customFields) {
			String fieldId = customField.getFieldId();
			// An absent field still adds "", so the values list keeps one entry per custom field.
			if (!jsonNode.has(fieldId)) {
				logger.debug("No custom field '" + fieldId + "' in issue " + key);
				customFieldValues.add("");
				continue;
			}

			String value;
			if (customField.isUser()) {
				value = getName(jsonNode, fieldId);
			} else {
				value = getStringOrEmpty(jsonNode, fieldId);
			}

			// The sprint field is matched by its display name "Sprint", not by its field id.
			if (customField.getName().equals(CUSTOM_FIELD_SPRINT_NAME)) {
				String sprintNames = JiraCustomSprintFieldParser.getSprintNamesOrEmpty(value, logger);
				customFieldValues.add(sprintNames);
			} else {
				customFieldValues.add(value);
			}
		}
		return customFieldValues;
	}

	/** Returns the value of the given element as a string */
	private static String getStringOrEmpty(JsonNode jsonNode, String element) {
		if (jsonNode == null || jsonNode.isNull()) {
			return "";
		}

		return getStringOrEmpty(jsonNode.get(element));
	}

	static String getStringOrEmpty(JsonNode jsonElement) {
		if (jsonElement.isNull()) {
			return "";
		}

		if (jsonElement.isArray()) {
			StringBuilder builder = new StringBuilder();
			for (JsonNode child : jsonElement) {
				String value = getStringOrEmpty(child);
				// Array elements are joined with ", " in order; empty elements are skipped and
				// each element is trimmed.
				getValues(builder, value);
			}

			return builder.toString();
		}

		if (jsonElement.isObject()) {
			// "name" takes precedence over "value"; an object with neither key is returned as its
			// raw JSON text.
			if (jsonElement.has(NAME_KEY)) {
				return getStringOrEmpty(jsonElement, NAME_KEY);
			}
			if (jsonElement.has(VALUE_KEY)) {
				return getStringOrEmpty(jsonElement, VALUE_KEY);
			}

			return jsonElement.toString();
		}

		String result = StringUtils.removeQuotes(jsonElement.toString());
		// The dev-status summary text is replaced by a marker, because its raw form carries no
		// readable value.
		if (result.startsWith(DEV_STATUS_PREFIX)) {
			return NOT_SUPPORTED_VALUE;
		}

		return result;
	}

	/** Adds the value to the string builder. */
	private static void getValues(StringBuilder builder, String value) {
		if (StringUtils.isEmpty(value)) {
			return;
		}

		if (builder.length() > 0) {
			builder.append(COMMA + " ");
		}

		builder.append(value.trim());
	}

	/** Get JSON object */
	private static JsonNode getObject(JsonNode jsonNode, String element) {
		JsonNode jsonElement = jsonNode.get(element);
		// A JSON null gives Java null here, which the getStringOrEmpty overload with a node and a
		// key turns into "".
		if (jsonElement.isNull()) {
			return null;
		}
		return jsonNode.get(element);
	}

	/** Returns the name of the element. */
	private static String getName(JsonNode jsonNode, String element) {
		// User fields resolve to the "name" of the user object, or "" when the field is null.
		return getStringOrEmpty(getObject(jsonNode, element), JiraIssueParser.NAME_KEY);
	}
}
