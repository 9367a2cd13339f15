package org.solmerio.engine.service.config;

import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of the distribution layer, i.e. whether this instance runs alone (locks and
 * messages stay in this JVM) or as a member of a cluster, read from the settings file.
 */
public class DistributionConfiguration {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Key for the distribution layer. */
	private static final String LAYER_KEY = "distribution.layer";

	/** Key for the comma-separated addresses of the cluster members. */
	private static final String ADDRESSES_KEY = "distribution.addresses";

	/** Key for the address under which this member is reachable by the others. */
	private static final String PUBLIC_ADDRESS_KEY = "distribution.public-address";

	/** Key for whether this instance joins the cluster as a client only. */
	private static final String CLIENT_MODE_KEY = "distribution.client-mode";

	/** Key for whether the cluster members are discovered through Kubernetes. */
	private static final String KUBERNETES_ENABLED_KEY = "distribution.kubernetes.enabled";

	/** Key for the Kubernetes namespace. */
	private static final String KUBERNETES_NAMESPACE_KEY = "distribution.kubernetes.namespace";

	/** Key for the Kubernetes service name. */
	private static final String KUBERNETES_SERVICE_NAME_KEY = "distribution.kubernetes.service-name";

	/** Key for the name of the Kubernetes service label. */
	private static final String KUBERNETES_SERVICE_LABEL_NAME_KEY = "distribution.kubernetes.service-label-name";

	/** Key for the value of the Kubernetes service label. */
	private static final String KUBERNETES_SERVICE_LABEL_VALUE_KEY = "distribution.kubernetes.service-label-value";

	/** The distribution layer. */
	private final EDistributionLayer layer;

	/** The addresses of the cluster members. */
	private final List<String> addresses;

	/** The public address of this member (may be null). */
	private final String publicAddress;

	/** Whether this instance joins as a client only. */
	private final boolean clientMode;

	/** The Kubernetes discovery settings. */
	private final KubernetesConfiguration kubernetesConfiguration;

	/** Constructor. */
	private DistributionConfiguration(EDistributionLayer layer, List<String> addresses, String publicAddress,
			boolean clientMode, KubernetesConfiguration kubernetesConfiguration) {
		this.layer = layer;
		this.addresses = addresses;
		this.publicAddress = publicAddress;
		this.clientMode = clientMode;
		this.kubernetesConfiguration = kubernetesConfiguration;
	}

	/**
	 * Reads the distribution settings from the given properties. Without settings, the local
	 * layer is used.
	 */
	public static DistributionConfiguration readFromProperties(Properties properties)
			throws ConfigurationException {
		String layerName = properties.getProperty(LAYER_KEY, EDistributionLayer.LOCAL.name()).trim();
		EDistributionLayer layer = EnumUtils.valueOfIgnoreCase(EDistributionLayer.class, layerName);
		if (layer == null) {
			throw new ConfigurationException("Invalid distribution layer: " + layerName
					+ ". Valid layers are " + StringUtils.concat(EDistributionLayer.values(), ", ").toLowerCase());
		}

		List<String> addresses = StringUtils.splitToList(properties.getProperty(ADDRESSES_KEY, ""), ",").stream()
				.map(String::trim).filter(address -> !address.isEmpty()).toList();
		String publicAddress = StringUtils.nullIfEmpty(properties.getProperty(PUBLIC_ADDRESS_KEY, "").trim());
		boolean clientMode = Boolean.parseBoolean(properties.getProperty(CLIENT_MODE_KEY, "false").trim());

		KubernetesConfiguration kubernetesConfiguration = new KubernetesConfiguration(
				Boolean.parseBoolean(properties.getProperty(KUBERNETES_ENABLED_KEY, "false").trim()),
				properties.getProperty(KUBERNETES_NAMESPACE_KEY), properties.getProperty(KUBERNETES_SERVICE_NAME_KEY),
				properties.getProperty(KUBERNETES_SERVICE_LABEL_NAME_KEY),
				properties.getProperty(KUBERNETES_SERVICE_LABEL_VALUE_KEY));

		if (layer != EDistributionLayer.LOCAL && addresses.isEmpty() && !kubernetesConfiguration.isEnabled()) {
			throw new ConfigurationException("The distribution layer " + layer.name().toLowerCase()
					+ " needs the members in " + ADDRESSES_KEY + " or Kubernetes discovery ("
					+ KUBERNETES_ENABLED_KEY + ")");
		}
		return new DistributionConfiguration(layer, addresses, publicAddress, clientMode, kubernetesConfiguration);
	}

	/** Writes the distribution settings to the log. */
	public void logConfigSettings() {
		LOGGER.info("Using distribution layer: '" + layer.name().toLowerCase() + "'");
		if (layer == EDistributionLayer.LOCAL) {
			return;
		}
		if (!addresses.isEmpty()) {
			LOGGER.info("Using cluster members: " + StringUtils.concat(addresses, ", "));
		}
		if (publicAddress != null) {
			LOGGER.info("Using public address: " + publicAddress);
		}
		if (clientMode) {
			LOGGER.info("Joining the cluster in client mode");
		}
		if (kubernetesConfiguration.isEnabled()) {
			LOGGER.info("Discovering cluster members in Kubernetes namespace '"
					+ kubernetesConfiguration.getNamespace() + "'");
		}
	}

	/** Returns the distribution layer. */
	public EDistributionLayer getLayer() {
		return layer;
	}

	/** Returns the addresses of the cluster members (empty for the local layer). */
	public List<String> getAddresses() {
		return addresses;
	}

	/** Returns the address under which this member is reachable; null if not set. */
	public String getPublicAddress() {
		return publicAddress;
	}

	/** Returns whether this instance joins the cluster as a client only. */
	public boolean isClientMode() {
		return clientMode;
	}

	/** Returns the Kubernetes discovery settings. */
	public KubernetesConfiguration getKubernetesConfiguration() {
		return kubernetesConfiguration;
	}

	/** The available distribution layers. */
	public enum EDistributionLayer {

		/** A single instance; locks and messages stay in this JVM. */
		LOCAL,

		/** Several instances forming a Hazelcast cluster. */
		HAZELCAST
	}

	/** Settings for discovering the cluster members through Kubernetes. */
	public static class KubernetesConfiguration {

		/** Whether Kubernetes discovery is used. */
		private final boolean enabled;

		/** The namespace (may be null). */
		private final String namespace;

		/** The service name (may be null). */
		private final String serviceName;

		/** The name of the service label (may be null). */
		private final String serviceLabelName;

		/** The value of the service label (may be null). */
		private final String serviceLabelValue;

		/** Constructor. */
		public KubernetesConfiguration(boolean enabled, String namespace, String serviceName,
				String serviceLabelName, String serviceLabelValue) {
			this.enabled = enabled;
			this.namespace = namespace;
			this.serviceName = serviceName;
			this.serviceLabelName = serviceLabelName;
			this.serviceLabelValue = serviceLabelValue;
		}

		/** Returns whether Kubernetes discovery is used. */
		public boolean isEnabled() {
			return enabled;
		}

		/** Returns the namespace. */
		public String getNamespace() {
			return namespace;
		}

		/** Returns the service name. */
		public String getServiceName() {
			return serviceName;
		}

		/** Returns the name of the service label. */
		public String getServiceLabelName() {
			return serviceLabelName;
		}

		/** Returns the value of the service label. */
		public String getServiceLabelValue() {
			return serviceLabelValue;
		}
	}
}
