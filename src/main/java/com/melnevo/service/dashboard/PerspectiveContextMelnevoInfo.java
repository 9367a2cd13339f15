package com.melnevo.service.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.BundleContext;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.RamUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.license.LicenseInfoService;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Information about Melnevo that is necessary for the perspective, e.g. whether it has enough RAM,
 * the number of configured workers, etc.
 */
@ExportToJavaScript
public class PerspectiveContextMelnevoInfo {

	/** The Melnevo version details. */
	@JsonProperty("versionDetails")
	public final String versionDetails = BundleContext.getInstance().getMelnevoVersionDetails();

	/** The admin contact URL. */
	@JsonProperty("adminContactURL")
	public final String adminContactURL;

	/** License information from the license manager. */
	@JsonProperty("licenseInfo")
	public final LicenseInfoService.LicenseInfo licenseInfo;

	/** {@link EFeatureToggle}s configured for this instance. */
	@JsonProperty("enabledFeatureToggles")
	public final Set<EFeatureToggle> enabledFeatureToggles;

	/** Name of this instance. */
	@JsonProperty("instanceName")
	public final String instanceName;

	/** Number of workers configured for this instance. */
	@JsonProperty("numberOfWorkers")
	public final int numberOfWorkers;

	/**
	 * Whether the RAM configured for the JVM suffices for the number of workers, or the memory
	 * check is disabled.
	 */
	@JsonProperty("hasSufficientRam")
	public final boolean hasSufficientRam;

	/**
	 * Available RAM as an human-readable string, e.g. "1024Mb".
	 */
	@JsonProperty("availableMemory")
	public final String availableMemory;

	/** Whether TS is running in shadow mode. */
	@JsonProperty("shadowMode")
	public final boolean shadowMode;

	public PerspectiveContextMelnevoInfo(
			String adminContactURL,
			ISolmeRioServiceInfo serviceInfo,
			boolean shadowMode) {
		this.adminContactURL = adminContactURL;
		this.licenseInfo = createLicenseInfo();
		this.enabledFeatureToggles = getEnabledFeatureToggles();
		// The server configuration is read twice; the worker count below is also used in the RAM
		// check.
		this.instanceName = serviceInfo.getServerConfiguration().getInstanceName();
		this.numberOfWorkers = serviceInfo.getServerConfiguration().getNumWorkers();
		this.shadowMode = shadowMode;
		// The heap limit comes from the JVM's Xmx argument and is converted to megabytes. The same
		// value feeds both the RAM check and the text shown to users.
		long ramSize = RamUtils.getRamSizeMB(RamUtils.getXmxArgument());
		// The check passes when there is enough RAM or when DISABLE_MEMORY_CHECK is on. Feature
		// toggles must therefore be read before this line.
		this.hasSufficientRam = RamUtils.hasSufficientRam(numberOfWorkers, ramSize)
				|| enabledFeatureToggles.contains(EFeatureToggle.DISABLE_MEMORY_CHECK);
		// This gives, for example, 4096 MB as "4096Mb".
		this.availableMemory = String.valueOf(ramSize) + "Mb";
	}

	/** Creates the license info from the license manager. */
	private static LicenseInfoService.LicenseInfo createLicenseInfo() {
		// License data is read from the shared manager when the object is built. Errors are
		// included alongside the license.
		LicenseManager license = LicenseManager.getInstance();
		return new LicenseInfoService.LicenseInfo(
				license.getLicense(), license.getLicenseLocation(), license.getErrors());
	}

	/** Returns a set of all globally enabled features for this TS instance. */
	private static Set<EFeatureToggle> getEnabledFeatureToggles() {
		// This includes only the toggles enabled when the object is built, so later changes are
		// not reflected.
		return Stream.of(EFeatureToggle.values())
				.filter(EFeatureToggle::isEnabled)
				.collect(Collectors.toSet());
	}
}
