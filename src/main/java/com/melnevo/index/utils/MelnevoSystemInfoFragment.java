/*
 * Gathers the server's version, enabled components and configuration into a list of named entries,
 * once, when the object is built, and serves that list as a system-info fragment. The constructor
 * fills the list in a fixed order through the add helpers, and most of them go through
 * addNonEmpty, so empty values produce no entry. convertToKeyValuePairs returns a copy with a
 * freshly computed uptime inserted, so the stored list never changes after construction.
 */
package com.melnevo.index.utils;

import com.melnevo.index.BundleContext;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link SystemInfoFragmentBase} for Melnevo. */
public class MelnevoSystemInfoFragment extends SystemInfoFragmentBase {
	private static final long serialVersionUID = 1L;

	/** Configured entries. */
	private final List<SystemInfoEntry> entries = new ArrayList<>();

	/** Constructor. */
	public MelnevoSystemInfoFragment(ServerConfiguration configuration) {
		// Version must stay the first entry, because convertToKeyValuePairs inserts the uptime at
		// index 1, directly after it.
		entries.add(new SystemInfoEntry("Version", BundleContext.getInstance().getMelnevoVersionDetails()));
		// Underscores in enum names become spaces and the names are joined with ", ". This entry
		// bypasses addNonEmpty, so it is kept as an empty string when no component is enabled.
		entries.add(new SystemInfoEntry("Started components",
				Stream.of(EStartableComponent.values()).filter(EStartableComponent::isEnabled)
						.map(component -> StringUtils.toFirstUpper(component.name().replace('_', ' ')))
						.collect(Collectors.joining(", "))));

		addDatabaseConfiguration(configuration.getDatabaseConfiguration());
		addDistributionLayerConfiguration(configuration.getDistributionConfiguration());
		addMelnevoHome();
		addWorkerConfiguration(configuration);
		addServiceLayerConfiguration(configuration);
	}

	private void addDatabaseConfiguration(DatabaseConfiguration configuration) {
		addNonEmpty("Database", StringUtils.toFirstUpper(configuration.getDatabaseType().name()));
		// The cache size and storage directory are listed only for database types stored on local
		// disk.
		if (configuration.getDatabaseType().isLocalDiskBased()) {
			addNonEmpty("Database cache (MB)", Integer.toString(configuration.getCacheSizeMB()));
			addNonEmpty("Database directory", configuration.getStorageDirectory().getAbsolutePath());
		}
	}

	private void addDistributionLayerConfiguration(DistributionConfiguration configuration) {
		// The early return means a local, non-cluster setup adds no distribution-layer entries at
		// all.
		if (configuration.getLayer() == DistributionConfiguration.EDistributionLayer.LOCAL) {
			// non-cluster mode
			return;
		}

		addNonEmpty("Distribution layer", StringUtils.toFirstUpper(configuration.getLayer().name()));
		addNonEmpty("Distribution layer addresses", StringUtils.concat(configuration.getAddresses(), ", "));
		addNonEmpty("Distribution layer public address", configuration.getPublicAddress());
		addNonEmpty("Distribution layer client mode", Boolean.toString(configuration.isClientMode()));
		// The Kubernetes entries are added only when that integration is enabled.
		if (configuration.getKubernetesConfiguration().isEnabled()) {
			addNonEmpty("Distribution layer kubernetes namespace",
					configuration.getKubernetesConfiguration().getNamespace());
			addNonEmpty("Distribution layer service name", configuration.getKubernetesConfiguration().getServiceName());
			addNonEmpty("Distribution layer kubernetes service label name",
					configuration.getKubernetesConfiguration().getServiceLabelName());
			addNonEmpty("Distribution layer kubernetes service label value",
					configuration.getKubernetesConfiguration().getServiceLabelValue());
		}
	}

	private void addWorkerConfiguration(ServerConfiguration configuration) {
		if (EStartableComponent.WORKER.isEnabled()) {
			// Added directly rather than through addNonEmpty, so the worker count is listed
			// whenever the worker component runs.
			entries.add(new SystemInfoEntry("Worker count", configuration.getNumWorkers()));
		}
	}

	private void addMelnevoHome() {
		// An unset variable is dropped by addNonEmpty. A relative value is made absolute against
		// the process's working directory.
		String melnevoHome = System.getenv("MELNEVO_HOME");
		if (!StringUtils.isEmpty(melnevoHome)) {
			melnevoHome = new File(melnevoHome).getAbsolutePath();
		}
		addNonEmpty("MELNEVO_HOME", melnevoHome);
	}

	private void addServiceLayerConfiguration(ServerConfiguration configuration) {
		// When the service server is not started, none of the bind, port or logging entries are
		// listed.
		if (!EStartableComponent.SERVICE_SERVER.isEnabled()) {
			return;
		}
		addNonEmpty("Bind hostname", configuration.getBindHostname());
		addNonEmpty("URL prefix", configuration.getUrlPrefix());
		if (configuration.isHttpConfigured()) {
			addNonEmpty("HTTP port", Integer.toString(configuration.getHttpPort()));
		} else {
			// A missing HTTP port is still listed as "disabled", while the three HTTPS entries are
			// left out entirely when HTTPS is not configured.
			addNonEmpty("HTTP port", "disabled");
		}
		if (configuration.isHttpsConfigured()) {
			addNonEmpty("HTTPS port", Integer.toString(configuration.getHttpsPort()));
			addNonEmpty("HTTPS keystore path", configuration.getKeyStorePath());
			addNonEmpty("HTTPS certificate alias", configuration.getCertificateAlias());
		}
		addNonEmpty("Service log level", StringUtils.toFirstUpper(configuration.getServiceLogLevel().name()));
		addNonEmpty("User-level logging", Boolean.toString(configuration.isServiceLogIncludeUsers()));
	}

	/**
	 * Skips any value that StringUtils.isEmpty reports as empty, so optional settings never
	 * produce blank rows.
	 */
	private void addNonEmpty(String name, String value) {
		if (!StringUtils.isEmpty(value)) {
			entries.add(new SystemInfoEntry(name, value));
		}
	}

	@Override
	public String getFragmentCaption() {
		return "Melnevo Version and Configuration";
	}

	@Override
	public int getFragmentOrder() {
		return 0;
	}

	@Override
	public long getUpdateIntervalMillis() {
		// The interval is so large that the fragment is in effect never refreshed on a timer. The
		// uptime still stays current because it is recomputed on each call to
		// convertToKeyValuePairs.
		return Long.MAX_VALUE;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>(entries);
		// The uptime is measured from getCreatedAt to now on every call, and only the copy
		// receives it.
		result.add(1, new SystemInfoEntry("Uptime",
				formatDuration(Duration.ofMillis(DateUtils.getNow().getTime() - getCreatedAt()))));
		return result;
	}

	/**
	 * For 90,061,000 ms the result is "1 days 1 hours 1 minutes " with a trailing space. Days and
	 * hours are omitted when they are zero, but minutes always appear, and seconds are dropped, so
	 * 30 seconds gives "0 minutes ".
	 */
	private static String formatDuration(Duration duration) {
		StringBuilder result = new StringBuilder();

		long days = duration.toDays();
		if (days > 0) {
			result.append(days).append(" days ");
		}

		long hours = duration.toHours() % 24;
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}

		long minutes = duration.toMinutes() % 60;
		result.append(minutes).append(" minutes ");

		return result.toString();
	}
}
