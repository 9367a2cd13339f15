/*
 * Registers this bundle's services once per JVM. The constructor stores the first instance and,
 * under the class lock, runs the setup steps in a fixed order: TFS native library and logging,
 * server option descriptors, global indices, authenticators, discovered services, then store
 * migrators. Later constructions only run the base constructor. getInstance uses the same class
 * lock, so a caller waits until a running registration has finished.
 */
package com.melnevo.core;

import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.crowd.CrowdAuthenticator;
import com.melnevo.core.authenticate.crowd.CrowdServerDescription;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubAuthenticator;
import com.melnevo.core.authenticate.github.GitHubOrganizationDescription;
import com.melnevo.core.authenticate.ldap.LDAPAuthenticator;
import com.melnevo.core.authenticate.ldap.LDAPServerDescription;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.tfs.TfsAuthorizationServerDescription;
import com.melnevo.core.mail.CustomMailOption;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.core.migration.store.StoreMigrations;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.options.InstanceLabelOption;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;

/**
 * Context which is called once to register services.
 */
public class BundleContext extends BundleContextBase {

	/**
	 * Set by the first constructor only and never cleared, so later constructions leave it
	 * pointing at that first object.
	 */
	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// Shares its monitor with the synchronized static getInstance, so readers block until
		// every registration step below has completed.
		synchronized (BundleContext.class) {
			if (instance != null) {
				// A second construction still ran super(bundleInfo) above, but it skips all
				// registration so nothing is registered twice.
				return;
			}

			// Assigned before the registration steps, so code they reach through getInstance
			// already sees this object instead of null.
			instance = this;

			// Runs first so the TFS native directory property and log levels are set before any
			// later step can touch TFS code.
			initializeTfsLibrary();

			registerOptions();
			registerIndices(bundleInfo);
			registerAuthenticators();
			// Service discovery runs after options and authenticators are registered, so
			// discovered services can look them up.
			ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
			StoreMigrations.registerMigrators();
		}

	}

	/** Registers the global indices provided by this bundle. */
	private static void registerIndices(BundleInfo bundleInfo) {
		GlobalSchemaRegistry.getInstance()
				.registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/** Register options of this and the base bundle. */
	private static void registerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();
		// The last argument comes from the license state: it is true when LDAP is not licensed.
		// The same rule applies below to TFS and GitHub, using the connector license instead.
		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils.getOptionName(EAuthenticationTool.LDAP), "LDAP Server",
				LDAPServerDescription.class, true, !LicenseManager.getInstance().isLDAPLicensed());
		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils.getOptionName(EAuthenticationTool.CROWD), "Crowd Server",
				CrowdServerDescription.class, true, false);
		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils.getOptionName(EAuthenticationTool.TFS), "TFS Authorization Server",
				TfsAuthorizationServerDescription.class, true,
				!LicenseManager.getInstance().isLicensed(ERepositoryConnector.TFS));
		serverOptionRegistry.registerOptionDescriptor("mail.options", "Mail Server Settings", SmtpServerOptions.class,
				false, false);
		serverOptionRegistry.registerOptionDescriptor("baseurl", "Melnevo instance base URL", BaseUrlOption.class,
				false, false);
		// Unlike the other options, this one always passes true as the last argument, whatever the
		// licensing.
		serverOptionRegistry.registerOptionDescriptor("instance-id", "Melnevo instance id", InstanceIdOption.class,
				false, true);
		serverOptionRegistry.registerOptionDescriptor(InstanceLabelOption.OPTION_NAME,
				InstanceLabelOption.OPTION_DESCRIPTION, InstanceLabelOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("custom.mail.option", "Custom Mail Templates",
				CustomMailOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("mail.notification.option", "Mail Notification Settings",
				MailNotificationOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("auth.github.application", "GitHub Application",
				GitHubApplicationDescription.class, false,
				!LicenseManager.getInstance().isLicensed(ERepositoryConnector.GITHUB));
		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils.getOptionName(EAuthenticationTool.GITHUB), "GitHub Organization",
				GitHubOrganizationDescription.class, true,
				!LicenseManager.getInstance().isLicensed(ERepositoryConnector.GITHUB));
		serverOptionRegistry.registerOptionDescriptor("auth.saml", "SAML 2.0 Identity Provider",
			SamlAuthenticationOption.class, true, false);
	}

	/**
	 * Registers all available authenticators. The LDAP authenticator is only registered if LDAP is licensed.
	 */
	private static void registerAuthenticators() {
		AuthenticationManager authenticationManager = AuthenticationManager.getInstance();
		// Holds the manager's monitor so the registrations below happen as one block for any other
		// code that locks the same manager.
		synchronized (authenticationManager) {
			// This matches the LDAP option descriptor, which is given the opposite flag when LDAP
			// is unlicensed.
			if (LicenseManager.getInstance().isLDAPLicensed()) {
				authenticationManager.registerAuthenticator(LDAPAuthenticator.class);
			}
			authenticationManager.registerAuthenticator(CrowdAuthenticator.class);
			authenticationManager.registerAuthenticator(GitHubAuthenticator.class);
		}
	}

	/**
	 * Initializes the native library location and log levels used for accessing the TFS API.
	 */
	private void initializeTfsLibrary() {
		// The path is resolved against the bundle location, so a bundle at /opt/b gives
		// /opt/b/lib/tfs-native.
		System.setProperty("com.microsoft.tfs.jni.native.base-directory",
				new File(getBundleInfo().getLocation(), "lib/tfs-native").getAbsolutePath());

		Configurator.setLevel("com.microsoft.tfs", Level.WARN);
		// This more specific logger overrides the package-wide WARN level set just above, so only
		// its errors are logged.
		Configurator.setLevel("com.microsoft.tfs.core.TFSConnection", Level.ERROR);
		// Log much less content of tfs requests
		Configurator.setLevel("httpclient.wire", Level.WARN);
	}

	/** Get the singleton instance. */
	public synchronized static BundleContext getInstance() {
		// Checked with the base class helper before returning. It holds the class lock, so it
		// cannot see a half-finished registration.
		assertInstanceIsNotNull(instance);
		return instance;
	}

}
