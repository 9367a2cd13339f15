/*
 * Rewrites each dashboard descriptor so that each widget time parameter gets a new upper-case type
 * and a value shaped for that type. The JSON text goes to a SafeJsonDescriptorMigrator with
 * updateTimeParameterValueFormat as the transformation. That method walks the widgets array and
 * replaces each matching parameter object through migrateParameter. migrateParameter maps the old
 * type through a lookup table and leaves value conversion to migrateValue.
 */
package com.melnevo.core.migration.migrators;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.IntNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.StringNode;
import tools.jackson.databind.node.ValueNode;
import com.melnevo.core.migration.MigrationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates dashboard descriptors by transforming the time parameters from a simple string into a JSON object with a
 * value and a type.
 */
public class MigrateVersion40Dashboards extends DashboardMigratorBase {

	private static final String PARAMETER_VALUE_KEY = "value";
	private static final String PARAMETER_TYPE_KEY = "type";
	private static final String SYSTEM_VERSION_TYPE = "SYSTEM_VERSION";
	private static final String REVISION_TYPE = "REVISION";
	private static final String BASELINE_TYPE = "BASELINE";
	private static final String TIMESPAN_TYPE = "TIMESPAN";
	private static final String TIMESTAMP_TYPE = "TIMESTAMP";

	/**
	 * Maps old lower-case type names to new ones. Both "pdb-version" and "version" become
	 * SYSTEM_VERSION, and a type missing from the table maps to null.
	 */
	private static final Map<String, String> TIME_PARAMETER_TYPE_CHANGE = new HashMap<>();
	static {
		TIME_PARAMETER_TYPE_CHANGE.put("date", TIMESTAMP_TYPE);
		TIME_PARAMETER_TYPE_CHANGE.put("timespan", TIMESPAN_TYPE);
		TIME_PARAMETER_TYPE_CHANGE.put("baseline", BASELINE_TYPE);
		TIME_PARAMETER_TYPE_CHANGE.put("revision", REVISION_TYPE);
		TIME_PARAMETER_TYPE_CHANGE.put("pdb-version", SYSTEM_VERSION_TYPE);
		TIME_PARAMETER_TYPE_CHANGE.put("version", SYSTEM_VERSION_TYPE);
	}
	/**
	 * Widget keys that are treated as time parameters. Only the keys present on a given widget are
	 * migrated.
	 */
	private static final Set<String> TIME_PARAMETER_NAMES = CollectionUtils.asHashSet("Trend", "Baseline", "End date",
			"Findings since");

	/** Constructor */
	public MigrateVersion40Dashboards() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V40;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonDescriptorMigrator(MigrateVersion40Dashboards::updateTimeParameterValueFormat)
				.migrate(descriptorJSON);
	}

	/**
	 * Converts the time parameters of all widgets in the descriptor to the new type/value format. Null widgets are
	 * skipped.
	 */
	public static JsonNode updateTimeParameterValueFormat(JsonNode descriptorJSON) {
		// The descriptor must hold a "widgets" array, because both the cast and the loop rely on
		// it.
		ArrayNode widgets = (ArrayNode) descriptorJSON.get("widgets");
		for (JsonNode widgetElement : widgets) {
			if (widgetElement.isNull()) {
				continue;
			}
			ObjectNode widget = (ObjectNode) widgetElement;
			Set<String> timeParameters = getTimeParameterKeys(widget);
			for (String parameterKey : timeParameters) {
				// Each parameter is swapped for a freshly built object instead of being edited in
				// place. Example: {"type":"timespan","value":"7"} becomes
				// {"type":"TIMESPAN","value":{"days":7}}.
				widget.set(parameterKey, migrateParameter((ObjectNode) widget.get(parameterKey)));
			}
		}
		return descriptorJSON;
	}

	private static Set<String> getTimeParameterKeys(JsonNode widget) {
		return CollectionUtils.filterToSet(TIME_PARAMETER_NAMES, widget::has);
	}

	private static JsonNode migrateParameter(ObjectNode parameter) {
		// Example: type "date" becomes TIMESTAMP, and "revision" becomes REVISION.
		String migratedType = TIME_PARAMETER_TYPE_CHANGE.get(parameter.get(PARAMETER_TYPE_KEY).asText());
		ObjectNode newParameter = JsonNodeFactory.instance.objectNode();
		// The old key order is kept. Every key other than "type" writes the same migrated "value"
		// entry, so extra keys collapse into it and do not survive.
		parameter.properties().forEach(entry -> {
			String key = entry.getKey();
			if (key.equals(PARAMETER_TYPE_KEY)) {
				newParameter.put(PARAMETER_TYPE_KEY, migratedType);
			} else {
				newParameter.set(PARAMETER_VALUE_KEY, migrateValue(migratedType, parameter.get(PARAMETER_VALUE_KEY)));
			}
		});
		return newParameter;
	}

	private static JsonNode migrateValue(String migratedType, JsonNode oldValue) {
		switch (migratedType) {
		// A primitive timestamp is wrapped in an object; for example, 1700 becomes
		// {"timestamp":1700}.
		case TIMESTAMP_TYPE:
			return wrapPrimitive("timestamp", (ValueNode) oldValue);
		case TIMESPAN_TYPE:
			// A string timespan is parsed to an int, and an empty string counts as 0. A
			// non-numeric string makes parseInt throw, and a numeric node is wrapped unchanged.
			ValueNode currentValue = (ValueNode) oldValue;
			if (currentValue instanceof StringNode) {
				String stringValue = currentValue.textValue();
				int intValue = 0;
				if (!StringUtils.isEmpty(stringValue)) {
					intValue = Integer.parseInt(stringValue);
				}
				currentValue = new IntNode(intValue);
			}
			return wrapPrimitive("days", currentValue);
		case BASELINE_TYPE:
		case SYSTEM_VERSION_TYPE:
			// Baseline and system version values are objects. A deep copy without its "timestamp"
			// property is returned, and the input object is left untouched.
			return removeProperty("timestamp", (ObjectNode) oldValue);
		case REVISION_TYPE:
			return oldValue;
		default:
			return null;
		}
	}

	private static JsonNode removeProperty(String propertyName, ObjectNode oldValueObject) {
		ObjectNode newObject = oldValueObject.deepCopy();
		newObject.remove(propertyName);
		return newObject;
	}

	private static JsonNode wrapPrimitive(String propertyName, ValueNode value) {
		ObjectNode timestampWrapper = JsonNodeFactory.instance.objectNode();
		timestampWrapper.set(propertyName, value);
		return timestampWrapper;
	}
}
