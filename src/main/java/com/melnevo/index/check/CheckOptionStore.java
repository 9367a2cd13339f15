package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInstance;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the option values of custom checks (by check identifier and option name). It is passed
 * from the analysis configuration to the {@link CheckProcessor} in serialized (XML) form, and
 * applies the values to the instantiated checks. Options without value keep the check's default.
 */
public class CheckOptionStore {

	/** The option values by check identifier and option name. */
	private final Map<String, Map<String, Object>> values = new HashMap<>();

	/**
	 * Stores the value of an option of a check. A <code>null</code> value means that the check's
	 * default is used.
	 *
	 * @param type
	 *            the type of the option's value, which the value must have
	 */
	public void putValue(String checkIdentifier, String optionName, Object value, Class<?> type) {
		if (value != null && !type.isInstance(value)) {
			throw new IllegalArgumentException("Value " + value + " of option '" + optionName + "' of check "
					+ checkIdentifier + " is no " + type.getSimpleName());
		}
		values.computeIfAbsent(checkIdentifier, identifier -> new HashMap<>()).put(optionName, value);
	}

	/** Sets the stored option values of the check (by its identifier) on the check. */
	public void applyCheckOptions(CheckInstance check) throws CheckException {
		Map<String, Object> checkValues = values.get(check.getCheckInfo().getIdentifier());
		if (checkValues == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : checkValues.entrySet()) {
			if (entry.getValue() != null) {
				check.setOption(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Serializes the store as XML on one line (see {@link #deserializeFromXml(String)}), as a trigger's parameter
	 * value is one line: line breaks are written as character references.
	 */
	public String serializeAsXml() {
		return XmlSerializationUtils.serializeToXML(this).replace("\n", "&#10;");
	}

	/**
	 * Deserializes a store written by {@link #serializeAsXml()}. An empty string gives an empty
	 * store.
	 */
	public static CheckOptionStore deserializeFromXml(String xml) throws CheckException {
		if (StringUtils.isEmpty(xml)) {
			return new CheckOptionStore();
		}
		try {
			return XmlSerializationUtils.deserializeFromXML(xml, CheckOptionStore.class);
		} catch (IOException e) {
			throw new CheckException("Cannot read the check options: " + e.getMessage(), e);
		}
	}
}
