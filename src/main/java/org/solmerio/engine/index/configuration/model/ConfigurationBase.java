package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class for configurations. This contains the options, metrics and findings of a
 * configuration.
 */
public abstract class ConfigurationBase {

	/** Options from this configuration. */
	@JsonProperty("options")
	private final List<ConfigOptionDescriptorBase> options = new ArrayList<>();

	/** Metrics provided by this configuration. */
	@JsonProperty("metrics")
	private final List<MetricDescriptor> metrics = new ArrayList<>();

	/** Findings provided by this configuration. */
	@JsonProperty("findings")
	private final List<FindingDescriptor> findings = new ArrayList<>();

	/** Lookup map from fields to their options. */
	@JsonProperty("optionLookup")
	private final Map<String, ConfigOptionDescriptorBase> optionLookup = new HashMap<>();

	/** Returns the options of this configuration. */
	public UnmodifiableList<ConfigOptionDescriptorBase> getOptions() {
		return CollectionUtils.asUnmodifiable(options);
	}

	/** Returns the metrics provided by this configuration. */
	public UnmodifiableList<MetricDescriptor> getProvidedMetrics() {
		return CollectionUtils.asUnmodifiable(metrics);
	}

	/** Returns the findings provided by this configuration. */
	public UnmodifiableList<FindingDescriptor> getProvidedFindings() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/**
	 * Add an option descriptor. This sets the configuration for the option and adds it to
	 * the list of options.
	 */
	protected void addOption(ConfigOptionDescriptorBase option) {
		option.setConfiguration(this);
		options.add(option);
	}

	/**
	 * Adds a metric descriptor. This sets the configuration for the metric descriptor and
	 * adds it to the list of metric descriptors.
	 */
	protected void addMetricDescriptor(MetricDescriptor metric) {
		metric.setConfiguration(this);
		metrics.add(metric);
	}

	/**
	 * Adds a finding descriptor. This sets the configuration for the finding descriptor
	 * and adds it to the list of finding descriptors.
	 */
	protected void addFindingDescriptor(FindingDescriptor finding) {
		finding.setConfiguration(this);
		findings.add(finding);
	}

	/**
	 * Initialize any data structures required for configuration.
	 */
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// empty by default. Does not have to be re-implemented.
	}

	/**
	 * Store the configuration in the passed project creation proxy.
	 */
	public abstract void configureProject(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException;

	/**
	 * Auto-expose all fields that either provide a {@link ConfigExposed} annotation, or
	 * are of type {@link MetricDescriptor} or {@link FindingDescriptor}. This will scan
	 * the complete class hierarchy (up to the {@link ConfigurationBase}), but only
	 * top-level fields will be considered.
	 */
	protected void autoExpose() {
		Class<?> clazz = getClass();
		// Walks from the concrete class upward and stops before ConfigurationBase, so its own
		// fields are never exposed; subclass fields are processed first.
		while (clazz != null && clazz != Object.class && clazz != ConfigurationBase.class) {
			autoExpose(clazz);
			clazz = clazz.getSuperclass();
		}
	}

	/**
	 * Auto-expose all fields of a given class.
	 */
	private void autoExpose(Class<?> clazz) {
		for (Field field : clazz.getDeclaredFields()) {
			try {
				Class<?> type = field.getType();
				// Required to read private fields of subclasses by reflection.
				field.setAccessible(true);

				if (type == MetricDescriptor.class) {
					// The descriptor object must already be assigned to the field; a null here
					// would fail in setConfiguration.
					addMetricDescriptor((MetricDescriptor) field.get(this));
				} else if (type == FindingDescriptor.class) {
					addFindingDescriptor((FindingDescriptor) field.get(this));
				} else if (field.isAnnotationPresent(ConfigExposed.class)) {
					ConfigOptionDescriptorBase optionDescriptor = wrapOptionField(field,
							field.getAnnotation(ConfigExposed.class));
					// Keyed by Java field name, not display name; a field of the same name in a
					// superclass replaces the earlier entry in the lookup but both stay in the
					// options list.
					optionLookup.put(field.getName(), optionDescriptor);
					addOption(optionDescriptor);
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				CCSMAssert.fail("Error processing field " + field + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Create an option descriptor that wraps an existing field.
	 */
	private static ConfigOptionDescriptorBase wrapOptionField(Field field, ConfigExposed annotation) {
		Class<?> type = field.getType();

		// Order matters: PairList is tested before the generic List and Set checks, and exact
		// types before assignability checks.
		if (type == Boolean.TYPE || type == Boolean.class) {
			return new BooleanOptionDescriptor(annotation, field);
		} else if (type == Integer.TYPE || type == Integer.class) {
			return new NumberOptionDescriptor<>(annotation, field, Integer::valueOf);
		} else if (type == Long.TYPE || type == Long.class) {
			return new NumberOptionDescriptor<>(annotation, field, Long::valueOf);
		} else if (type == String.class) {
			return new StringOptionDescriptor(annotation, field);
		} else if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(annotation, field);
		} else if (type == AccountCredentials.class) {
			return new AccountCredentialsOptionDescriptor(annotation, field);
		} else if (type == PairList.class) {
			return wrapPairListField(field, annotation);
		} else if (List.class.isAssignableFrom(type)) {
			return new StringListOptionDescriptor(annotation, field);
		} else if (Set.class.isAssignableFrom(type)) {
			return new StringSetOptionDescriptor(annotation, field);
		} else if (Enum.class.isAssignableFrom(type)) {
			return new EnumOptionDescriptor(annotation, field);
		}

		// Any other field type is a programming error rather than a configuration error.
		throw new AssertionError("Unsupported option type: " + type);
	}

	/**
	 * Handle the case of wrapping a {@link PairList} field.
	 */
	@SuppressWarnings("rawtypes")
	private static ConfigOptionDescriptorBase wrapPairListField(Field field, ConfigExposed annotation)
			throws AssertionError {
		CCSMAssert.isInstanceOf(field.getGenericType(), ParameterizedType.class);

		ParameterizedType genericType = (ParameterizedType) field.getGenericType();
		Type[] typeParameters = genericType.getActualTypeArguments();

		CCSMAssert.isTrue(typeParameters.length == 2, "PairList takes two generic arguments!");
		// Only String keys are supported; the value type picks the descriptor.
		CCSMAssert.isTrue(typeParameters[0] == String.class,
				"Expected first generic parameter to be a string for field " + field.getName());

		if (typeParameters[1] == String.class) {
			return new StringValuePairListOptionDescriptor(annotation, field);
		} else if (typeParameters[1] == Boolean.class) {
			return new BooleanValuePairListOptionDescriptor(annotation, field);
		} else {
			throw new AssertionError("Unsupported type for second type parameter of PairList in: " + field);
		}
	}

	/**
	 * Removes the option with the given name from the options of this configuration.
	 */
	protected void hideOption(String name) {
		// Removes it from the exposed list only; getOptionForField still finds it by field name.
		options.removeIf(option -> option.getName().equals(name));
	}

	/** Return the option descriptor for a particular field name. */
	public ConfigOptionDescriptorBase getOptionForField(String fieldName) {
		ConfigOptionDescriptorBase option = optionLookup.get(fieldName);
		// Asking for a field without ConfigExposed is a programming error, not a null result.
		CCSMAssert.isTrue(option != null, "Option not found for field " + fieldName);
		return option;
	}

}
