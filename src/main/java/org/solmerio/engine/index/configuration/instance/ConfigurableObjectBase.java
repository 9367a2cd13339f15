package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Map storage functionality for configurable objects such as languages, connectors, analysis tools.
 */
@ExportToJavaScript
public abstract class ConfigurableObjectBase implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Stores configuration options as a collection of key-value pairs */
	@JsonProperty("options")
	@Nullable
	private final LinkedHashMap<String, String> options = new LinkedHashMap<>();

	/** Returns the set of configured option names. Returns an empty set if no options exist */
	public UnmodifiableSet<String> getOptionNames() {
		// Marked @Nullable despite the initializer: a deserialized instance may hold null here,
		// and readers then report no options.
		if (options == null) {
			return CollectionUtils.emptySet();
		}
		return CollectionUtils.asUnmodifiable(options.keySet());
	}

	/**
	 * Returns the value of the option with this name, or null if no such option exists or if the
	 * option has no set value.
	 */
	public String getOptionValue(String optionName) {
		if (options == null) {
			return null;
		}
		return options.get(optionName);
	}

	/** Set an option value. */
	public void setOptionValue(String optionName, String optionValue) {
		// Setting an existing name replaces its value but keeps its place in the map order.
		options.put(optionName, optionValue);
	}

	/** Returns the options by name, or null if a deserialized object holds none. */
	public @Nullable Map<String, String> getOptions() {
		return options;
	}

	/** Removes the option with this name, if present. */
	public void removeOption(String optionName) {
		if (options != null) {
			options.remove(optionName);
		}
	}

	/** Removes the options with these names, where present. */
	public void removeOptions(Collection<String> optionNames) {
		optionNames.forEach(this::removeOption);
	}

	/**
	 * Reorders the option map so that the given options come first, in the given order, followed by
	 * the remaining options.
	 */
	public void sortOptionMap(List<ConfigOptionDescriptorBase> configOptionsInDesiredOrder) {
		// Options are matched by descriptor name; the order of the list decides the resulting
		// order.
		List<String> keysInDesiredOrder = configOptionsInDesiredOrder.stream()
				.map(configOptionDescriptor -> configOptionDescriptor.getName()).collect(Collectors.toList());

		Map<String, String> orderedOptionsMap = new LinkedHashMap<>();
		// A listed name that is absent from the map is still put in, with a null value.
		for (String key : keysInDesiredOrder) {
			orderedOptionsMap.put(key, options.get(key));
			options.remove(key);
		}
		options.putAll(orderedOptionsMap);
	}
}
