package com.melnevo.core.migration.migrators;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Fixes a few parsing errors in the JSON structure of dashboards. These fixes
 * include the removal of superfluous commas before {@code ,}, {@code ]} or
 * {@code }}, missing quotes around string attribute values and missing closing
 * braces.
 * 
 * Additionally, updates metrics filter configurations of metrics table widgets
 * to use the new structure of the filter configuration.
 */
public class MigrateVersion30Dashboards extends DashboardMigratorBase {

	/** Constructor */
	public MigrateVersion30Dashboards() {
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		// Drops a comma that directly precedes another comma or a closing bracket or brace. For
		// example ",]" becomes "]" and ",,}" becomes ",}", because each comma is checked against
		// the text that follows it in the original string.
		String fixedJson = descriptorJSON.replaceAll(",([,\\]\\}])", "$1");

		// adds the missing opening quote to string attribute values that were
		// written without it
		fixedJson = fixedJson.replaceAll("\": *([^\\[\\{\\]\\}\\n\\\" ]*)\",\n", "\":\"$1\",\n");

		// adds a missing closing brace after empty assessment filters
		fixedJson = fixedJson.replaceAll(
				"\"assessmentFilters\": \\[\\](\\s*)\\},(\\s*)\\{(\\s*)\"widget-id\":",
				"\"assessmentFilters\": []$1}$1},$2{$3\"widget-id\":");

		// The repaired text must parse as JSON here, so all string-level fixes have to run before
		// this call.
		return updateMetricsFilterConfiguration(fixedJson);
	}

	/**
	 * Deserializes a JSON object from a String, updates the metrics filter
	 * configuration of each metrics table widget and serializes the JSON object
	 * back to a String.
	 *
	 * @param json descriptor containing dashboards and widgets
	 * @return descriptor containing dashboards and widgets
	 */
	public static String updateMetricsFilterConfiguration(String json) {
		// adds a missing comma before the hiddenInWidgetTitle attribute
		json = json.replaceAll("\"\\s*\"hiddenInWidgetTitle\"", "\",\"hiddenInWidgetTitle\"");

		// The comma before "hiddenInWidgetTitle" has already been inserted above, so the parse can
		// succeed. A parse failure is rethrown unchecked.
		JsonNode rootElement;
		try {
			rootElement = JsonUtils.deserializeFromJson(json);
		} catch (SolmeRioException e) {
			throw new JsonUtils.JsonSerializationRuntimeException(e);
		}

		// The root is assumed to hold a "widgets" array. If the key is missing, the loop fails
		// with a null pointer rather than skipping.
		ArrayNode widgets = (ArrayNode) rootElement.get("widgets");
		for (JsonNode widgetElement : widgets) {
			if (isMetricTable(widgetElement)) {
				// The widget is modified in place on the parsed tree, so the serialized root
				// reflects the change.
				updateMetricsTableWidgetJson((ObjectNode) widgetElement);
			}
		}

		return rootElement.toString();
	}

	/**
	 * Only default threshold configurations keep their metrics, wrapped in a single "Default
	 * Metrics" group. Every other configuration ends up with a JSON null for "Metrics".
	 */
	private static void updateMetricsTableWidgetJson(ObjectNode metricsTable) {
		// non-default configurations get a null value for the metrics
		ArrayNode updatedMetricsValue = null;
		if (hasDefaultConfiguration(metricsTable)) {
			ObjectNode group = JsonNodeFactory.instance.objectNode();
			group.put("name", "Default Metrics");

			var metricsJsonObject = metricsTable.get("Metrics");

			// A missing or null metrics value yields empty selected and all lists instead of the
			// default metric names.
			if (metricsJsonObject == null || metricsJsonObject.isNull()) {
				group.set("selectedMetrics", JsonNodeFactory.instance.arrayNode());
				group.set("allMetrics", JsonNodeFactory.instance.arrayNode());
			} else {
				group.set("selectedMetrics", metricsTable.get("Metrics"));
				group.set("allMetrics", getDefaultMetricsAsJsonArray());
			}

			updatedMetricsValue = JsonNodeFactory.instance.arrayNode();
			updatedMetricsValue.add(group);
		}
		// Passing null to set writes an explicit JSON null rather than removing the key.
		metricsTable.set("Metrics", updatedMetricsValue);
	}

	// List of default metrics of the metrics table
	private static ArrayNode getDefaultMetricsAsJsonArray() {
		ArrayNode allMetrics = JsonNodeFactory.instance.arrayNode();
		allMetrics.add("Files");
		allMetrics.add("Lines of Code");
		allMetrics.add("Source Lines of Code");
		allMetrics.add("File Size Assessment");
		allMetrics.add("Longest Method Length");
		allMetrics.add("Method Length Assessment");
		allMetrics.add("Nesting Depth Assessment");
		allMetrics.add("Last Change Date");
		allMetrics.add("Number of Findings");
		allMetrics.add("Findings Density");
		allMetrics.add("Clone Coverage");
		allMetrics.add("Comment Completeness Assessment");
		allMetrics.add("Line Coverage");
		allMetrics.add("Branch Coverage");
		return allMetrics;
	}

	// Returns whether the widget uses a default threshold configuration; a
	// missing configuration is set to the Melnevo default
	private static boolean hasDefaultConfiguration(ObjectNode widget) {
		// This check has a side effect: a widget without this key gains "Melnevo Default" and
		// counts as default.
		JsonNode thresholdConfigurationName = widget.get("Metric Threshold Configuration");
		if (thresholdConfigurationName == null) {
			widget.put("Metric Threshold Configuration", "Melnevo Default");
			return true;
		}
		// Only the exact names "Melnevo Default" and "Project Default" match, because
		// String.matches requires the whole text to match.
		return thresholdConfigurationName.asText().matches("(Melnevo|Project) Default");
	}

	private static boolean isMetricTable(JsonNode widget) {
		// Every widget must have "widget-id". Without it, get returns null and this line throws.
		return widget.get("widget-id").asText().equals("metrics-table");
	}

	/**
	 * Updates metrics filter configuration in an XML serialized list of dashboards.
	 * 
	 * @param xml
	 *            XML containing the descriptor of the dashboards in CDATA
	 *            sections.
	 * @return an XML document with the dashboards converted to a new format
	 */
	public static String updateMetricsFilterConfigurationFromXML(String xml) throws MigrationException {
		// Applies the JSON update to each descriptor embedded in the XML.
		return migrateDescriptorJSONContent(xml, MigrateVersion30Dashboards::updateMetricsFilterConfiguration);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V30;
	}
}
