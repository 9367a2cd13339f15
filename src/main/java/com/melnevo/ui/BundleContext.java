/*
 * Wires the UI bundle into the engine once per process. The first constructed instance becomes the
 * static singleton. Under the class lock, it builds a JavaScriptManager from bundle paths and then
 * registers global indices, the CSS module, services, the image lookup context, licensed
 * perspectives and user options, in that order. getInstance takes the same class monitor, so
 * callers on other threads wait until this setup block has finished.
 */
package com.melnevo.ui;

import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.jsbuild.CompilationPathParameters;
import com.melnevo.jsbuild.JavaScriptManager;
import com.melnevo.ui.base.DebuggerEnabledOption;
import com.melnevo.ui.base.MelnevoPerspectiveRegistry;
import com.melnevo.ui.css.CssRegistry;
import com.melnevo.ui.css.MelnevoCssModule;
import com.melnevo.ui.option.ActivityPerspectiveVisibleMetricsOption;
import com.melnevo.ui.option.ArchitectureContainerVisibleMetricsOption;
import com.melnevo.ui.option.CodeContainerVisibleMetricsOption;
import com.melnevo.ui.option.CodeSidebarVisibleMetricsOption;
import com.melnevo.ui.option.DeltaPerspectiveVisibleMetricsOption;
import com.melnevo.ui.option.LastDashboardOpenedByUserOption;
import com.melnevo.ui.option.NonCodeContainerVisibleMetricsOption;
import com.melnevo.ui.option.TestCoverageVisibilityOption;
import com.melnevo.ui.option.TestExecutionsContainerVisibleMetricsOption;
import com.melnevo.ui.option.TestGapContainerVisibilityOption;
import com.melnevo.ui.resources.ImageService;

import java.io.File;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.ServiceRegistry;

/** Interface to this Bundle. */
public class BundleContext extends BundleContextBase {

	/** the folder name used for storing all data related to java script files */
	private static final String JAVASCRIPT_DIRECTORY_NAME = "js-cache";

	/** The folder name where the generated typescript files will be stored relative to the bundle path. */
	public static final String GENERATED_FILES_FOLDER_NAME = "generated-typedefs";

	/** Singleton instance */
	private static BundleContext instance;

	/** Manages the JavaScript build and retrieval of the required JavaScript files */
	private JavaScriptManager javaScriptManager;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// Locks the same monitor as the static synchronized getInstance, which makes the
		// check-and-assign below atomic. The calls to getInstance inside this block work because
		// the monitor is reentrant for the constructing thread.
		synchronized (BundleContext.class) {
			// A later instance returns here without touching any state. Its javaScriptManager
			// stays null, and only the first instance registers anything.
			if (instance != null) {
				return;
			}

			// Must be set before the getInstance calls on the next lines and in the ImageService
			// registration, which rely on the singleton already existing.
			instance = this;

			File bundleLocation = getInstance().getBundleInfo().getLocation();

			// The TypeScript source folder is resolved directly against the bundle location. The
			// typedef output, resource root and js-cache folders are resolved through the resource
			// manager instead.
			CompilationPathParameters params = new CompilationPathParameters(
					new File(bundleLocation, "src-js"),
					getResourceManager().getResourceAsFile(GENERATED_FILES_FOLDER_NAME),
					getResourceManager().getResourceAsFile("."),
					getResourceManager().getResourceAsFile(JAVASCRIPT_DIRECTORY_NAME));
			javaScriptManager = new JavaScriptManager(params);

			// Registrations run in a fixed order, with perspectives and user options last. A
			// failure in an earlier step leaves the later ones unregistered while instance is
			// already set.
			registerGlobalIndices(bundleInfo);
			registerCssModules();
			// Discovers and registers the services delivered with this bundle.
			ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
			// Passes the singleton, not a new context, so image lookups resolve against this
			// bundle.
			ImageService.registerLookupContext(getInstance());
			registerPerspectives();
			registerUserOptions();
		}
	}

	/** Registers all global indices delivered with this bundle. */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		GlobalSchemaRegistry.getInstance()
				.registerGlobalIndices(IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/** Register user options to be managed by this bundle. */
	private static void registerUserOptions() {
		UserOptionRegistry registry = UserOptionRegistry.getInstance();

		// Each descriptor pairs a string key with a description and an option class, all using the
		// flag pair false, true. The string key, not the class, is what identifies the option in
		// the registry.
		registry.registerOptionDescriptor("code.container.metrics.visibility",
				"Visibility settings for metrics in the code container table",
				CodeContainerVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("code.container.testgap.visibility",
				"Visibility settings for metrics in the test gap container table",
				TestGapContainerVisibilityOption.class, false, true);

		registry.registerOptionDescriptor("architecture.container.metrics.visibility",
				"Visibility settings for metrics in the architecture container table",
				ArchitectureContainerVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("noncode.container.metrics.visibility",
				"Visibility settings for metrics in the non-code container table",
				NonCodeContainerVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("testexecutions.container.metrics.visibility",
				"Visibility settings for metrics in the test executions container table",
				TestExecutionsContainerVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("code.sidebar.metrics.visibility",
				"Visibility settings for metrics in the sidebar of the code perspective",
				CodeSidebarVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("activity.metrics.visibility",
				"Visibility settings for metrics in the activity perspective",
				ActivityPerspectiveVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("delta.metrics.visibility",
				"Visibility settings for metrics in the delta perspective",
				DeltaPerspectiveVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("dashboard.lastAccessed",
				"The most recently opened dashboard per project",
				LastDashboardOpenedByUserOption.class, false, true);

		registry.registerOptionDescriptor("testcoverage.visibility", "Test coverage highlighting",
				TestCoverageVisibilityOption.class, false, true);

		registry.registerOptionDescriptor("debugging.enabled", "UI debugging enabled.", DebuggerEnabledOption.class, false,
				true);
	}

	/** Registers CSS modules. */
	private static void registerCssModules() {
		// The module is registered by class rather than by an instance.
		CssRegistry.getInstance().registerModule(MelnevoCssModule.class);
	}

	/** Register all perspectives that are available for this license. */
	private void registerPerspectives() {
		// Walks every enum constant in declaration order. Each licensed perspective is registered
		// twice: as a global service keyed by its HTML page name, and as a descriptor in the
		// perspective registry.
		for (EMelnevoPerspective perspective : EMelnevoPerspective.values()) {
			if (isPerspectiveLicensed(perspective)) {
				ServiceRegistry.getInstance().registerGlobalService(perspective.getHtmlPageName(),
						perspective.getPerspectiveClass());

				MelnevoPerspectiveRegistry.getInstance().addPerspective(perspective.getPerspectiveDescriptor());
			}
		}
	}

	/** Checks if the given {@link EMelnevoPerspective} is licensed. */
	private static boolean isPerspectiveLicensed(EMelnevoPerspective perspective) {
		// Only AUDIT depends on the license, and every other constant yields true. Example:
		// without an audit license, 20 of the 21 perspectives are registered and AUDIT is skipped
		// in both registries.
		switch (perspective) {
		case AUDIT:
			return LicenseManager.getInstance().isAuditLicensed();
		default:
			return true;
		}
	}

	/** The singleton accessor. */
	public static synchronized BundleContext getInstance() {
		// Static synchronized, so a call made while another thread is still constructing blocks
		// until that construction's setup block ends.
		assertInstanceIsNotNull(instance);
		return instance;
	}

	/** Returns the javaScriptManager. */
	public JavaScriptManager getJavaScriptManager() {
		// Set only on the singleton instance; any later-constructed instance returns null here.
		return javaScriptManager;
	}
}
