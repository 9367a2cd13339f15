package org.solmerio.engine.index.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Template containing all features describing the structure of configurations. */
public class ConfigurationTemplate {

	/**
	 * Comparator that compares by simple class name. We need this to enforce a
	 * stable order in particular in {@link #obtainOrderedCoreConfigurations()}.
	 */
	private static final Comparator<Class<?>> STABLE_CONFIGURATION_CLASS_COMPARATOR = new Comparator<Class<?>>() {
		@Override
		public int compare(Class<?> class1, Class<?> class2) {
			// Only simple names are compared. Classes with the same simple name in different
			// packages compare as equal and keep their incoming order, because Collections.sort is
			// stable.
			return class1.getSimpleName().compareTo(class2.getSimpleName());
		}
	};

	/**
	 * Orders by name with case-sensitive String.compareTo. Names are unique in the template, so
	 * ties cannot occur.
	 */
	private static final Comparator<QualityIndicatorTemplate> QUALITY_INDICATOR_COMPARATOR = new Comparator<QualityIndicatorTemplate>() {
		@Override
		public int compare(QualityIndicatorTemplate t1, QualityIndicatorTemplate t2) {
			return t1.getName().compareTo(t2.getName());
		}
	};

	/**
	 * Map holding all quality indicators (in the template) by name. We store
	 * both a map <em>and</em> a list so that key-based and index-based access
	 * are both efficient.
	 */
	@XStreamOmitField
	@JsonIgnore
	private final Map<String, QualityIndicatorTemplate> qualityIndicatorsByName = new HashMap<>();

	/**
	 * List holding all quality indicators (in the template) in the order
	 * defined by {@link #QUALITY_INDICATOR_COMPARATOR}.
	 */
	@JsonProperty("qualityIndicators")
	private final List<QualityIndicatorTemplate> qualityIndicators = new ArrayList<>();

	/** Map holding all analysis groups by name. */
	@XStreamOmitField
	@JsonIgnore
	private final Map<String, AnalysisGroupDescriptor> analysisGroupsByName = new HashMap<>();

	/** List holding all analysis Groups in the order in which they were registered. */
	@JsonProperty("analysisGroups")
	private final List<AnalysisGroupDescriptor> analysisGroups = new ArrayList<>();

	/** Maps all <em>global</em> options by name. */
	@XStreamOmitField
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> globalOptionsByName = new HashMap<>();

	/**
	 * List holding all <em>global</em> options in the order in which they were
	 * registered.
	 */
	@JsonProperty("globalOptions")
	private final List<ConfigOptionDescriptorBase> globalOptions = new ArrayList<>();

	/** Maps all <em>quality indicator</em> options by name. */
	@XStreamOmitField
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> qualityIndicatorOptionsByName = new HashMap<>();

	/**
	 * List holding all <em>quality indicator</em> options in the order in which
	 * they were registered.
	 */
	@JsonProperty("qualityIndicatorOptions")
	private final List<ConfigOptionDescriptorBase> qualityIndicatorOptions = new ArrayList<>();

	/** Map holding all analysis configurations by their class. */
	@XStreamOmitField
	@JsonIgnore
	private final Map<Class<? extends AnalysisConfigurationBase>, AnalysisConfigurationBase> allConfigurations = new HashMap<>();

	/** Registers a new quality indicator in the template. */
	public void registerQualityIndicatorTemplate(QualityIndicatorTemplate qualityIndicatorTemplate) {
		// Names must be unique across the template's quality indicators.
		String name = qualityIndicatorTemplate.getName();
		CCSMAssert.isFalse(qualityIndicatorsByName.containsKey(name),
				"Duplicate quality indicator name: " + name);
		// The name map and the sorted list must stay in step. The whole list is re-sorted on each
		// registration.
		qualityIndicatorsByName.put(name, qualityIndicatorTemplate);
		qualityIndicators.add(qualityIndicatorTemplate);
		Collections.sort(qualityIndicators, QUALITY_INDICATOR_COMPARATOR);
	}

	/** Removes the list of quality indicators from the template. */
	public void removeQualityIndicatorTemplates(Collection<String> qualityIndicatorTemplateNames) {
		// Identity sets remove exactly the registered objects, independent of any equals
		// implementation.
		Collection<QualityIndicatorTemplate> qualityIndicatorsToRemove = new IdentityHashSet<>();
		for (String qualityIndicatorTemplateName : qualityIndicatorTemplateNames) {
			QualityIndicatorTemplate qualityIndicatorTemplate = qualityIndicatorsByName
					.get(qualityIndicatorTemplateName);
			// Every given name must be registered; an unknown name fails this assertion.
			CCSMAssert.isNotNull(qualityIndicatorTemplate);
			qualityIndicatorsToRemove.add(qualityIndicatorTemplate);
			qualityIndicatorsByName.remove(qualityIndicatorTemplateName);
		}
		// Copying into a set drops the list order, which is why the list is sorted again below.
		Collection<QualityIndicatorTemplate> newQualityIndicators = new IdentityHashSet<>(
				qualityIndicators);
		newQualityIndicators.removeAll(qualityIndicatorsToRemove);
		qualityIndicators.clear();
		qualityIndicators.addAll(newQualityIndicators);
		Collections.sort(qualityIndicators, QUALITY_INDICATOR_COMPARATOR);
	}

	/**
	 * Returns the {@link QualityIndicatorTemplate} with the given name or
	 * creates a new one if none was found and registers it.
	 */
	public QualityIndicatorTemplate getOrCreateQualityIndicatorTemplate(String qualityIndicatorName) {
		QualityIndicatorTemplate qualityIndicator = qualityIndicatorsByName
				.get(qualityIndicatorName);
		if (qualityIndicator == null) {
			qualityIndicator = new QualityIndicatorTemplate(qualityIndicatorName);
			registerQualityIndicatorTemplate(qualityIndicator);
		}
		return qualityIndicator;
	}

	/** Returns the quality indicator with the given name. */
	public QualityIndicatorTemplate getQualityIndicator(String name) {
		return qualityIndicatorsByName.get(name);
	}

	/** Returns a sorted list of all registered quality indicators. */
	public UnmodifiableList<QualityIndicatorTemplate> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/** Registers a new analysis group in the template. */
	public void registerAnalysisGroup(AnalysisGroupDescriptor analysisGroupDescriptor) {
		String name = analysisGroupDescriptor.getName();
		CCSMAssert.isFalse(analysisGroupsByName.containsKey(name),
				"Duplicate analysis group name: " + name);
		analysisGroupsByName.put(name, analysisGroupDescriptor);
		analysisGroups.add(analysisGroupDescriptor);

		// References are resolved for every analysis tool, so a group's configurations are
		// registered whatever tools the project uses.
		collectConfigurations(analysisGroupDescriptor);

		analysisGroupDescriptor.setRegistered();
	}

	/** Returns the analysis group with the given name. */
	public AnalysisGroupDescriptor getAnalysisGroup(String name) {
		return analysisGroupsByName.get(name);
	}

	/** Returns all registered analysis groups in registration order. */
	public UnmodifiableList<AnalysisGroupDescriptor> getAnalysisGroups() {
		return CollectionUtils.asUnmodifiable(analysisGroups);
	}

	/** Collects all referenced configurations for the given group. */
	private void collectConfigurations(AnalysisGroupDescriptor group) {
		try {
			for (AnalysisConfigurationBase configuration : group
					.getReferencedConfigurations(EnumSet.allOf(EAnalysisTool.class))) {
				registerConfiguration(configuration);
			}
		} catch (ProjectConfigurationException e) {
			// We should never get here
			CCSMAssert.fail(e.getMessage());
		}
	}

	/** Registers an {@link AnalysisConfigurationBase} in the template. */
	public void registerConfiguration(AnalysisConfigurationBase configuration) {
		AnalysisConfigurationBase oldEntry = allConfigurations.put(configuration.getClass(),
				configuration);
		CCSMAssert.isTrue(oldEntry == null || oldEntry == configuration,
				"Had different configurations for class " + configuration.getClass());
	}

	/**
	 * Returns all configurations which are executed, in the ideal execution
	 * order (see {@link #obtainOrderedCoreConfigurations()}.
	 * 
	 * First, the core configurations are executed, then all other configurations
	 * in {@code selectedConfigurations} and their dependencies (which belong to
	 * the non-core configurations).
	 * 
	 * All other configurations are skipped.
	 */
	public List<AnalysisConfigurationBase> getExecutedConfigurations(
			Set<AnalysisConfigurationBase> selectedConfigurations) {
		// first obtain all relevant non-core configurations (the core
		// configurations will be included via dependencies)
		SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses = new SetMap<>();
		// Core configurations are skipped here. obtainOrderedCoreConfigurations later adds every
		// registered core configuration, selected or not.
		for (AnalysisConfigurationBase configuration : selectedConfigurations) {
			if (!configuration.isCoreConfiguration()) {
				insertConfigurationToRequired(configuration, requiredClasses);
			}
		}

		// Pulls in the non-core requirements of the selection transitively.
		completeRequiredClasses(requiredClasses);

		// obtain ideal execution order of core configurations
		List<AnalysisConfigurationBase> executionList = obtainOrderedCoreConfigurations();

		// Now we add the non-core configurations in an order as they fulfill
		// their requirements. If no configuration is skipped, this will result
		// in a correct topological order.
		executionList.addAll(topologicalSortConfigs(requiredClasses));

		return executionList;
	}

	/**
	 * Completes all dependencies of configurations in {@code requiredClasses},
	 * also dropping all contained core configurations.
	 */
	private void completeRequiredClasses(
			SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
		int lastSize = 0;
		// Repeats until a whole pass adds no key. For a selected A that requires B, which requires
		// C, pass one adds B, pass two adds C, and pass three adds nothing, so the loop stops.
		while (requiredClasses.getKeys().size() > lastSize) {
			// while we had to add new required classes as a result of the last
			// iteration, we have to run again
			lastSize = requiredClasses.getKeys().size();

			// we work on a copy of the key-set so that we can add new entries
			// to requiredClasses
			for (Class<? extends AnalysisConfigurationBase> key : new ArrayList<>(
					requiredClasses.getKeys())) {
				addRequiredClassesForKey(key, requiredClasses);
			}
		}
	}

	/**
	 * Adds the dependencies for one configuration to {@code requiredClasses}.
	 * All core configurations are dropped.
	 */
	private void addRequiredClassesForKey(
			Class<? extends AnalysisConfigurationBase> key,
			SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
		AnalysisConfigurationBase configuration = allConfigurations.get(key);
		// Every key must have been registered in allConfigurations.
		CCSMAssert.isNotNull(configuration, "No configuration '" + key + "' registered");
		for (Class<? extends AnalysisConfigurationBase> required : configuration
				.getRequiredConfigurations()) {
			AnalysisConfigurationBase requiredConfig = allConfigurations.get(required);
			CCSMAssert.isNotNull(requiredConfig, "No configuraton '" + required + "' registered");

			// Core requirements are removed from the key's set because all core configurations
			// precede the non-core ones in the final list. A core class is never a key in this
			// map, so if it stayed, the key's set would never empty and topologicalSortConfigs
			// would throw.
			if (requiredConfig.isCoreConfiguration()) {
				// we skip core configurations here
				requiredClasses.remove(key, required);
			} else {
				// Only configurations that are not yet keys are inserted. Re-inserting a key would
				// add back the core requirements already removed from its set.
				if (!requiredClasses.containsCollection(required)) {
					insertConfigurationToRequired(requiredConfig, requiredClasses);
				}
			}
		}
	}

	/**
	 * Returns an order of core configurations that fulfills the dependencies.
	 * This is such that: In executing the configurations in this order, only
	 * requirements will be met, if all requirements are met by using the
	 * results of the core analyses (i.e. if we only skip non-core analyses).
	 */
	private List<AnalysisConfigurationBase> obtainOrderedCoreConfigurations() {
		SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses = new SetMap<>();
		// The HashMap iteration order does not matter here, because each round of the topological
		// sort is sorted by simple name. A core configuration that requires a non-core one never
		// becomes free and makes the sort throw.
		for (AnalysisConfigurationBase configuration : allConfigurations.values()) {
			if (configuration.isCoreConfiguration()) {
				insertConfigurationToRequired(configuration, requiredClasses);
			}
		}
		return topologicalSortConfigs(requiredClasses);
	}

	/**
	 * A stable topological sort of the given requirement classes:
	 * Returns a topologically sorted order of configurations, given that
	 * specific configurations ({@code requiredClasses} must be executed before
	 * others. This algorithm is <em>not</em> efficient!
	 */
	private List<AnalysisConfigurationBase> topologicalSortConfigs(
			SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {

		List<AnalysisConfigurationBase> result = new ArrayList<>();

		// This consumes the given map: every key is removed as it is emitted, so the map is empty
		// when the method returns.
		while (!requiredClasses.getKeys().isEmpty()) {
			// find all that can be executed next
			List<Class<? extends AnalysisConfigurationBase>> found = new ArrayList<>();
			for (Class<? extends AnalysisConfigurationBase> configClass : requiredClasses.getKeys()) {
				// A requirement on a class that is not a key is never removed, so the
				// configuration that holds it never becomes ready.
				if (requiredClasses.getCollection(configClass).isEmpty()) {
					found.add(configClass);
				}
			}
			// A cycle, or a requirement pointing outside the map, leaves no ready configuration
			// and ends in an AssertionError.
			if (found.isEmpty()) {
				throw new AssertionError(
						"Configurations are not top-sortable! Requirement map is: "
								+ requiredClasses);
			}

			/*
			 * need to sort so as to have a stable order, independent
			 * from the iteration order on requiredClasses.getKeys() of the SetMap
			 */
			Collections.sort(found, STABLE_CONFIGURATION_CLASS_COMPARATOR);

			// add all with no requirements and remove their requirements
			for (Class<? extends AnalysisConfigurationBase> configClass : found) {
				// Each round is emitted in simple-name order. If A requires B and B and C have no
				// requirements, round one yields B and C and round two yields A, giving B, C, A.
				result.add(allConfigurations.get(configClass));
				// The key is removed before the loop below, so it is not visited there.
				requiredClasses.removeCollection(configClass);
			}
			for (Class<? extends AnalysisConfigurationBase> key : requiredClasses.getKeys()) {
				// Removing this round's configurations from the remaining requirement sets makes
				// their dependents ready in the next round.
				requiredClasses.getCollection(key).removeAll(found);
			}
		}

		return result;
	}

	/**
	 * Inserts the given configuration into the required classes.
	 */
	private static void insertConfigurationToRequired(AnalysisConfigurationBase configuration,
			SetMap<Class<? extends AnalysisConfigurationBase>, Class<? extends AnalysisConfigurationBase>> requiredClasses) {
		// Makes the configuration a key even when it requires nothing, because only keys are
		// emitted by topologicalSortConfigs.
		requiredClasses.addAll(configuration.getClass(), CollectionUtils.emptyList());

		for (Class<? extends AnalysisConfigurationBase> required : configuration
				.getRequiredConfigurations()) {
			requiredClasses.add(configuration.getClass(), required);
		}
	}

	/** Registers a new global option in the template. */
	public void registerGlobalOption(ConfigOptionDescriptorBase option) {
		registerOption(option, "global option", globalOptionsByName, globalOptions);
	}

	/**
	 * Returns the list of <em>global</em> options in the order in which they
	 * were registered.
	 */
	public List<ConfigOptionDescriptorBase> getGlobalOptions() {
		// Returns the internal list. Changes made through it bypass the name map and the duplicate
		// check.
		return globalOptions;
	}

	/** Registers a new quality indicator option in the template. */
	public void registerQualityIndicatorOption(ConfigOptionDescriptorBase option) {
		registerOption(option, "quality indicator option", qualityIndicatorOptionsByName,
				qualityIndicatorOptions);
	}

	/**
	 * Registers an option in the data structures using the named Maps and Lists
	 * provided to check for duplicate names and record the options within the
	 * template.
	 */
	private void registerOption(ConfigOptionDescriptorBase option, String optionTypeName,
			Map<String, ConfigOptionDescriptorBase> optionsByName,
			List<ConfigOptionDescriptorBase> options) {
		String name = option.getName();
		CCSMAssert.isFalse(optionsByName.containsKey(name),
				"Duplicate " + optionTypeName + " name: " + name);
		// The map and the list are updated together so that lookup by name and registration order
		// stay consistent.
		optionsByName.put(option.getName(), option);
		options.add(option);
		// The option's configuration must be an AnalysisConfigurationBase. Registering it makes it
		// available to dependency resolution and ordering.
		CCSMAssert.isInstanceOf(option.getConfiguration(), AnalysisConfigurationBase.class);
		registerConfiguration((AnalysisConfigurationBase) option.getConfiguration());
	}

	/** Returns the global option with the given name. */
	public ConfigOptionDescriptorBase getGlobalOption(String name) {
		return globalOptionsByName.get(name);
	}

	/** Returns the quality indicator option with the given name. */
	public ConfigOptionDescriptorBase getQualityIndicatorOption(String name) {
		return qualityIndicatorOptionsByName.get(name);
	}

}
