package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A singleton class maintaining references to all
 * {@link IAnalysisContributor} instances. It can be used to retrieve an
 * {@link ConfigurationTemplate}.
 * 
 */
public class ConfigRegistry {

	/** The singleton instance. */
	private static ConfigRegistry INSTANCE;

	/** A list of all registered analysis contributors. */
	private final List<IAnalysisContributor> contributors = new ArrayList<>();

	/** A map of all registered {@link ConnectorDescriptorBase}. */
	private final Map<String, Class<? extends ConnectorDescriptorBase>> connectors = new HashMap<>();

	/** Private constructor, lazily initialized singleton. */
	private ConfigRegistry() {
		// Intentionally blank
	}

	/** Returns the singleton instance. */
	public static synchronized ConfigRegistry getInstance() {
		// getInstance is synchronized, so concurrent first calls still create only one instance.
		if (INSTANCE == null) {
			INSTANCE = new ConfigRegistry();
		}
		return INSTANCE;
	}

	/** Add a new {@link IAnalysisContributor} to the registry. */
	public synchronized void addContributor(IAnalysisContributor contributor) {
		contributors.add(contributor);
	}

	/**
	 * Add a new connector to the registry.
	 */
	public synchronized void addConnectorDescriptor(
			Class<? extends ConnectorDescriptorBase> descriptorClass) {
		// An instance is created only to read its name. Only the class is stored, and every lookup
		// builds a fresh instance from it.
		ConnectorDescriptorBase connector = createConnectorDescriptor(descriptorClass);
		String name = connector.getName();

		// Connector names must be unique. Without this check, the map would silently replace the
		// earlier class.
		CCSMAssert.isFalse(connectors.containsKey(name), "Duplicate connector with name " + name);

		connectors.put(name, descriptorClass);
	}

	/** Creates an instance of the given descriptor class. */
	private static ConnectorDescriptorBase createConnectorDescriptor(
			Class<? extends ConnectorDescriptorBase> descriptorClass) {
		try {
			// The descriptor class needs an accessible no-argument constructor.
			return descriptorClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			CCSMAssert.fail("Construction of connector descriptor failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Creates an instance of a specific connector with the given name.
	 * 
	 * @return The connector or <code>null</code> if this connector is unknown.
	 */
	public synchronized ConnectorDescriptorBase createConnectorDescriptor(String name) {
		// An unknown name yields null rather than an exception.
		Class<? extends ConnectorDescriptorBase> connectorClass = connectors.get(name);

		if (connectorClass == null) {
			return null;
		}

		return createConnectorDescriptor(connectorClass);
	}

	/**
	 * Create a {@link ConfigurationTemplate} based on the languages used in the
	 * scanned project, all available analysis tools and the global
	 * configuration.
	 */
	public synchronized ConfigurationTemplate createConfigurationTemplate(Set<ELanguage> languages,
			Set<EAnalysisTool> tools, SchemaAwareStorageSystem storageSystem)
			throws ProjectConfigurationException {
		ConfigurationTemplate configurationTemplate = new ConfigurationTemplate();
		// Contributors run in registration order and all write into the same template, so
		// duplicate names across contributors trip the template's assertions.
		for (IAnalysisContributor contributor : contributors) {
			contributor.contributeToTemplate(configurationTemplate, languages, tools, storageSystem);
		}
		return configurationTemplate;
	}

	/**
	 * Instantiates all the registered connector descriptor classes and returns
	 * them in sorted order.
	 */
	public synchronized List<ConnectorDescriptorBase> createAllDescriptors() {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		// HashMap values come in no defined order. The sort makes the result deterministic and
		// needs ConnectorDescriptorBase to be comparable.
		for (Class<? extends ConnectorDescriptorBase> descriptorClass : connectors.values()) {
			result.add(createConnectorDescriptor(descriptorClass));
		}

		Collections.sort(result);
		return result;
	}
}
