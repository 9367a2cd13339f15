package org.solmerio.engine.index.license;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.BundleContext;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Manager for accessing details of the saved and currently used license */
public class LicenseManager {

	/** The environment variable that may contain the Melnevo license content. */
	private static final String TS_LICENSE_ENV_VARIABLE_NAME = "TS_LICENSE";

	/** The variable name for the path to melnevo. */
	public static final String MELNEVO_HOME = "MELNEVO_HOME";

	/** The name of the file containing the Melnevo license. */
	public static final String LICENSE_FILE_NAME = "melnevo.license";

	/**
	 * System property naming a directory in which the license file is searched first.
	 */
	private static final String LICENSE_PATH_KEY = "melnevo.license.path";

	/**
	 * List of languages that do <em>not</em> require a license. These languages
	 * can anytime be analyzed.
	 */
	private static final EnumSet<ELanguage> LICENSE_FREE_LANGUAGES = EnumSet.of(ELanguage.LINE);

	/** The singleton instance. */
	private static LicenseManager instance;

	/** The currently loaded license. */
	private License license = null;

	/** The location the license has loaded from */
	private String licenseLocation = null;

	/** The errors encountered during loading the last license. */
	private final List<String> errors = new ArrayList<>();

	/** Constructor. */
	private LicenseManager() {
		// The license is loaded eagerly, so the first getInstance call already performs the file
		// search and verification.
		reloadLicense();
	}

	/** Forces re-loading of the license. This will also clear {@link #errors}. */
	public synchronized void reloadLicense() {
		errors.clear();
		license = null;

		InputStream licenseStream = null;
		String licenseLocation = null;
		try {
			// The environment variable takes precedence over all license files; its value is the
			// license content itself, not a path.
			if (System.getenv(LicenseManager.TS_LICENSE_ENV_VARIABLE_NAME) != null) {
				licenseStream = StringUtils.toInputStream(System.getenv(LicenseManager.TS_LICENSE_ENV_VARIABLE_NAME));
				licenseLocation = "$" + LicenseManager.TS_LICENSE_ENV_VARIABLE_NAME;
			}

			// The file search runs even when the environment variable is set, but its result is
			// then ignored.
			File licenseFile = locateLicenseFile();
			if (licenseStream == null && licenseFile != null) {
				licenseStream = new FileInputStream(licenseFile);
				licenseLocation = licenseFile.getAbsolutePath();
			}

			if (licenseStream == null) {
				errors.add("No license found!");
				return;
			}

			verifyAndSetLicense(licenseStream, licenseLocation);
		} catch (IOException | LicenseException e) {
			// Any read or verification failure leaves license null and only records an error;
			// loading never throws.
			errors.add("Error during license check of license file '" + licenseLocation + "'" + e.getMessage());
		} finally {
			// The stream is closed here for both sources, including the in-memory one from the
			// environment variable.
			if (licenseStream != null) {
				try {
					licenseStream.close();
				} catch (IOException e) {
					errors.add("Could not close license file stream: " + e.getMessage());
				}
			}
		}
	}

	private void verifyAndSetLicense(InputStream licenseStream, String licenseLocation)
			throws IOException, LicenseException {
		License license = readLicenseFile(licenseStream);
		// The signature is checked before the date range, so a tampered license is always reported
		// as an invalid signature.
		if (!license.verifySignature()) {
			errors.add("Invalid signature in license file " + licenseLocation);
		} else if (!license.isValid()) {
			errors.add("License file " + licenseLocation + " only valid from " + license.getValidFrom()
					+ " to " + license.getValidTo());
		} else {
			// The previous license was already cleared in reloadLicense, so a failed reload leaves
			// no license active.
			this.license = license;
			this.licenseLocation = licenseLocation;
		}
	}

	private License readLicenseFile(InputStream licenseFile) throws IOException, LicenseException {
		ILogger logger = new SimpleLogger() {

			@Override
			protected void log(String prefix, Object message, Throwable throwable) {
				// Messages logged while parsing feature lists end up in the error list of this
				// manager instead of a log.
				String error = message.toString();
				if (throwable != null) {
					error += ": " + throwable.toString();
				}
				LicenseManager.this.errors.add(error);
			}
		};
		return License.read(licenseFile, logger);
	}

	private static File locateLicenseFile() {
		List<File> checkedLicenseLocations = new ArrayList<>();
		String licensePath = System.getProperty(LICENSE_PATH_KEY);
		if (!StringUtils.isEmpty(licensePath)) {
			checkedLicenseLocations.add(new File(licensePath, LICENSE_FILE_NAME));
		}

		String melnevoHome = System.getenv(MELNEVO_HOME);
		if (!StringUtils.isEmpty(melnevoHome)) {
			checkedLicenseLocations.add(new File(melnevoHome, "config" + "/" + LICENSE_FILE_NAME));
			checkedLicenseLocations.add(new File(melnevoHome, LICENSE_FILE_NAME));
		}
		checkedLicenseLocations.add(new File("config" + "/" + LICENSE_FILE_NAME));
		checkedLicenseLocations.add(new File(LICENSE_FILE_NAME));
		// Candidates are in priority order: system property directory, MELNEVO_HOME/config,
		// MELNEVO_HOME, working directory config, working directory, bundle resource, user home.
		checkedLicenseLocations.add(BundleContext.getInstance().getResourceManager()
				.getResourceAsFile(LicenseManager.LICENSE_FILE_NAME));
		checkedLicenseLocations.add(new File(FileSystemUtils.getUserHomeDir(), LICENSE_FILE_NAME));

		// Only the first readable candidate is used, even if a later one holds a valid license.
		return checkedLicenseLocations.stream().filter(File::canRead).findFirst().orElse(null);
	}

	/** Returns the singleton instance. */
	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/** The current license. */
	public synchronized License getLicense() {
		if (license != null) {
			license.updateExpiration();
		}
		return license;
	}

	/**
	 * Returns a list of all errors encountered during loading of the last license.
	 */
	public List<String> getErrors() {
		// This method is not synchronized, so the view may observe a concurrent reload clearing
		// and refilling the list.
		return CollectionUtils.asUnmodifiable(errors);
	}

	/** Returns true iff licensed for the given language. */
	public synchronized boolean isLicensed(ELanguage language) {
		// License-free languages still need some valid license to be loaded; without one even they
		// report false.
		return validLicenseFound()
				&& (license.getLanguages().contains(language)
						|| LICENSE_FREE_LANGUAGES.contains(language));
	}

	/**
	 * Checks whether the current license is valid. If there's no license, false is
	 * returned.
	 */
	private synchronized boolean validLicenseFound() {
		return license != null && license.isValid();
	}

	/** Returns true iff licensed for the given repository connector. */
	public synchronized boolean isLicensed(ERepositoryConnector repositoryConnector) {
		return validLicenseFound() && license.getRepositoryConnectors().contains(repositoryConnector);
	}

	/** Returns true iff licensed for the given issue tracker. */
	public synchronized boolean isLicensed(EIssueTracker issueTracker) {
		return validLicenseFound() && license.getIssueTrackers().contains(issueTracker);
	}

	/** Returns whether a license for LDAP is available */
	public synchronized boolean isLDAPLicensed() {
		return validLicenseFound() && license.isLDAP();
	}

	/** Returns whether a license for the audit functionality is available */
	public synchronized boolean isAuditLicensed() {
		return validLicenseFound() && license.isAudit();
	}

	/** Returns whether a license for taint analysis is available */
	public synchronized boolean isTaintAnalysisLicensed() {
		return validLicenseFound() && license.isTaintAnalysisLicensed();
	}

	/**
	 * Returns the location of the license in a readable format
	 */
	public synchronized String getLicenseLocation() {
		if (licenseLocation != null) {
			return licenseLocation;
		}
		return null;
	}

	/**
	 * Returns true if the given number of users is higher than what the loaded
	 * license allows.
	 */
	public synchronized boolean isUserLimitExceeded(int userCount) {
		if (validLicenseFound()) {
			return userCount > license.getNumUsers();
		}
		// Without a valid license a fallback of 5 users is allowed, so up to 5 users do not count
		// as exceeding the limit.
		return userCount > 5;
	}

}
