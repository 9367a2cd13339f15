package com.melnevo.index.distribution;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.KubernetesConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.DistributionConfiguration.KubernetesConfiguration;

/**
 * Creates the Hazelcast instance through which the members of a Melnevo cluster share locks and
 * messages, configured from the {@link DistributionConfiguration}.
 */
public final class HazelcastFactory {

	/** Name of the Hazelcast cluster (group) that all Melnevo members join. */
	private static final String CLUSTER_NAME = "melnevo";

	private HazelcastFactory() {
		// utility class
	}

	/**
	 * Creates a Hazelcast member that joins the cluster described by the configuration: the
	 * members are found through the configured addresses (TCP/IP) or through Kubernetes. In client
	 * mode, the instance joins as a lite member, i.e. it uses the cluster but holds none of its data.
	 */
	public static HazelcastInstance createHazelcastInstance(DistributionConfiguration configuration,
			Logger logger) {
		Config config = new Config();
		config.setProperty("hazelcast.logging.type", "log4j2");
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.getGroupConfig().setName(CLUSTER_NAME);
		config.setLiteMember(configuration.isClientMode());

		NetworkConfig networkConfig = config.getNetworkConfig();
		if (configuration.getPublicAddress() != null) {
			networkConfig.setPublicAddress(configuration.getPublicAddress());
		}

		JoinConfig joinConfig = networkConfig.getJoin();
		joinConfig.getMulticastConfig().setEnabled(false);
		KubernetesConfiguration kubernetesConfiguration = configuration.getKubernetesConfiguration();
		if (kubernetesConfiguration.isEnabled()) {
			joinConfig.getTcpIpConfig().setEnabled(false);
			KubernetesConfig kubernetesConfig = joinConfig.getKubernetesConfig();
			kubernetesConfig.setEnabled(true);
			setIfPresent(kubernetesConfig, "namespace", kubernetesConfiguration.getNamespace());
			setIfPresent(kubernetesConfig, "service-name", kubernetesConfiguration.getServiceName());
			setIfPresent(kubernetesConfig, "service-label-name", kubernetesConfiguration.getServiceLabelName());
			setIfPresent(kubernetesConfig, "service-label-value", kubernetesConfiguration.getServiceLabelValue());
			logger.info("Joining the Hazelcast cluster through Kubernetes discovery");
		} else {
			joinConfig.getTcpIpConfig().setEnabled(true).setMembers(configuration.getAddresses());
			logger.info("Joining the Hazelcast cluster with members " + configuration.getAddresses());
		}

		HazelcastInstance instance = Hazelcast.newHazelcastInstance(config);
		logger.info("Hazelcast cluster joined; members: " + instance.getCluster().getMembers());
		return instance;
	}

	/** Sets a property of the Kubernetes discovery if a value is given. */
	private static void setIfPresent(KubernetesConfig kubernetesConfig, String property, String value) {
		if (value != null && !value.trim().isEmpty()) {
			kubernetesConfig.setProperty(property, value.trim());
		}
	}
}
