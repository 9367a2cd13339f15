/*
 * Gathers version, component, database, distribution, installation, worker and service settings
 * into an ordered list of name/value entries once, when the object is constructed, and hands out a
 * copy with a freshly computed uptime added. The constructor calls the helper methods in a fixed
 * order, and that order becomes the display order. Most helpers go through addNonEmpty, which
 * drops empty values. Reading the HTTPS certificate also stores its expiry time in the meta index
 * as a side effect.
 */
package com.melnevo.index.utils;

import com.melnevo.index.BundleContext;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.MelnevoInstallationUtils;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A Melnevo specific {@link SystemInfoFragmentBase}.
 */
public class MelnevoSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Filled only by the constructor and never changed afterwards. "Version" is always the first
	 * element, which convertToKeyValuePairs relies on when it places the uptime entry.
	 */
	private final List<SystemInfoEntry> entries = new ArrayList<>();

	/** Constructor. */
	public MelnevoSystemInfoFragment(ServerConfiguration configuration, IndexLayer indexLayer) {
		super(Long.MAX_VALUE);

		entries.add(new SystemInfoEntry("Version", BundleContext.getInstance().getMelnevoVersionDetails()));
		// Underscores in each enabled component name become spaces before StringUtils.toFirstUpper
		// is applied, and the names are then joined with ", ".
		entries.add(new SystemInfoEntry("Started components",
				Stream.of(EStartableComponent.values()).filter(EStartableComponent::isEnabled)
						.map(component -> StringUtils.toFirstUpper(component.name().replace('_', ' ')))
						.collect(Collectors.joining(", "))));

		// The order of these calls fixes the order of the entries, so reordering them changes the
		// displayed listing.
		addDatabaseConfiguration(configuration.getDatabaseConfiguration());
		addDistributionLayerConfiguration(configuration.getDistributionConfiguration());
		addInstallationDetails();
		addWorkerConfiguration(configuration);
		addServiceLayerConfiguration(configuration, indexLayer);
	}

	private void addDatabaseConfiguration(DatabaseConfiguration configuration) {
		addNonEmpty("Database", StringUtils.toFirstUpper(configuration.getDatabaseType().name()));

		// Cache size and storage directory are reported only for local disk based database types.
		if (configuration.getDatabaseType().isLocalDiskBased()) {
			addNonEmpty("Database cache (MB)", Integer.toString(configuration.getCacheSizeMB()));
			addNonEmpty("Database directory", configuration.getStorageDirectory().getAbsolutePath());
		}
	}

	private void addDistributionLayerConfiguration(DistributionConfiguration configuration) {
		// A local distribution layer adds no entries at all.
		if (configuration.getLayer() == DistributionConfiguration.EDistributionLayer.LOCAL) {
			return;
		}

		addNonEmpty("Distribution layer", StringUtils.toFirstUpper(configuration.getLayer().name()));
		addNonEmpty("Distribution layer addresses", StringUtils.concat(configuration.getAddresses(), ", "));
		addNonEmpty("Distribution layer public address", configuration.getPublicAddress());
		addNonEmpty("Distribution layer client mode", Boolean.toString(configuration.isClientMode()));

		// The four Kubernetes entries appear only when the Kubernetes configuration is enabled.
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
			// This entry bypasses addNonEmpty, so it is always listed while the worker component
			// is enabled.
			entries.add(new SystemInfoEntry("Worker count", configuration.getNumWorkers()));
		}
	}

	private void addInstallationDetails() {
		Optional<String> installationDirectory = MelnevoInstallationUtils.getInstallationDirectory()
				.map(path -> path.toAbsolutePath().toString());
		// The "not specified" fallback keeps this entry present even when no installation
		// directory is known.
		addNonEmpty("Installation directory", installationDirectory.orElse("not specified"));

		// Each location is rendered as "name (n checks)", the results are sorted as whole strings,
		// and they are joined with newlines.
		addNonEmpty("Check locations",
				StringUtils.concat(CheckRegistry.getInstance().getChecksPerLocation().stream()
						.map(entry -> entry.getFirst() + " (" + entry.getSecond() + " checks)").sorted()
						.collect(Collectors.toList()), "\n"));
	}

	private void addServiceLayerConfiguration(ServerConfiguration configuration, IndexLayer indexLayer) {
		// No service layer entries are produced when the service server component is disabled.
		if (!EStartableComponent.SERVICE_SERVER.isEnabled()) {
			return;
		}

		addNonEmpty("Bind hostname", configuration.getBindHostname());
		addNonEmpty("URL prefix", configuration.getUrlPrefix());

		// An unconfigured HTTP port is shown as "disabled", whereas an unconfigured HTTPS setup
		// omits all HTTPS entries.
		if (configuration.isHttpConfigured()) {
			addNonEmpty("HTTP port", Integer.toString(configuration.getHttpPort()));
		} else {
			addNonEmpty("HTTP port", "disabled");
		}

		if (configuration.isHttpsConfigured()) {
			addNonEmpty("HTTPS port", Integer.toString(configuration.getHttpsPort()));
			addNonEmpty("HTTPS keystore path", configuration.getKeyStorePath());
			addHttpsCertificateInformation(configuration, indexLayer);
		}

		addNonEmpty("Service log level", StringUtils.toFirstUpper(configuration.getServiceLogLevel().name()));
		addNonEmpty("User-level logging", Boolean.toString(configuration.isServiceLogIncludeUsers()));
	}

	private void addHttpsCertificateInformation(ServerConfiguration configuration, IndexLayer indexLayer) {
		// Starts with only the alias and grows as certificate details are read, so any failure
		// still reports the alias.
		String certificateInfo = "Alias: " + configuration.getCertificateAlias();

		try {
			KeyStore keyStore = configuration.loadHttpsKeyStore();
			Certificate certificate = keyStore.getCertificate(configuration.getCertificateAlias());

			if (certificate instanceof X509Certificate) {
				X509Certificate x509Certificate = (X509Certificate) certificate;

				certificateInfo += ", issued to: " + x509Certificate.getSubjectX500Principal().getName();

				Date notAfter = x509Certificate.getNotAfter();
				certificateInfo += ", valid until: " + DateTimeUtils.getUiFormattedDateString(notAfter.getTime());

				// Saves the expiry time in milliseconds in the meta index, and a StorageException
				// from this call lands in the catch below.
				indexLayer.openMetaIndex().setLongValue("server-certificate-valid-date", notAfter.getTime());
			} else {
				// The key store returns null if no certificate exists for the alias
				LOGGER.warn("Unexpected type of certificate: " + (certificate == null ? null : certificate.getClass()));
			}
		} catch (IOException | KeyStoreException | StorageException e) {
			// Failures are only logged, and the entry is still added with whatever text was built
			// so far.
			LOGGER.error("Error loading server certificate: " + e, e);
		}

		addNonEmpty("HTTPS certificate", certificateInfo);
	}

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
		return 2;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>(entries);
		// Uptime is measured from the base class creation time to now on each call and inserted at
		// index 1, directly after "Version". The copy keeps the stored list free of stale uptimes.
		result.add(1, new SystemInfoEntry("Uptime", formatDuration(Duration.between(getCreatedAt(), DateTimeUtils.now()))));
		return result;
	}

	/**
	 * Days and hours appear only when positive, minutes always appear, and seconds are dropped.
	 * For example, 90061 seconds gives "1 days 1 hours 1 minutes ", and 30 seconds gives "0
	 * minutes ". The output keeps a trailing space.
	 */
	private static String formatDuration(Duration duration) {
		StringBuilder result = new StringBuilder();
		long days = duration.toDaysPart();
		if (days > 0) {
			result.append(days).append(" days ");
		}
		long hours = duration.toHoursPart();
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}
		long minutes = duration.toMinutesPart();
		result.append(minutes).append(" minutes ");

		return result.toString();
	}
}
