/*
 * The constructor runs the UI module's one-time startup. Under a class-wide lock it stores itself
 * as the static instance and builds the JavaScript manager from directories under the bundle and
 * its resources. It then registers global indices, CSS modules, discovered services, the image
 * lookup context, perspectives and user options, in that order. Later constructions return early
 * and leave the first instance in place. The static registration helpers are called only from that
 * first pass and write to global registries, and getInstance hands the stored context and its
 * JavaScript manager to other code.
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
import com.melnevo.ui.option.IssueContainerVisibleMetricsOption;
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

/**
 * The bundle context for the Melnevo UI module.
 */
public class BundleContext extends BundleContextBase {

	/** The name of the directory that the javascript shall be cached in */
	private static final String JAVASCRIPT_DIRECTORY_NAME = "js-cache";

	/** The name of the directory where the generated js files shall be placed. */
	public static final String GENERATED_FILES_FOLDER_NAME = "generated-typedefs";

	/** Singleton instance */
	private static BundleContext instance;

	/** The JavaScript manager. */
	private JavaScriptManager javaScriptManager;

	/** Creates a new instance. */
	public BundleContext(BundleInfo bundleInfo) {
		// Java requires the super call first, so even a duplicate construction runs the base
		// constructor before the singleton check below.
		super(bundleInfo);

		// Locks the same monitor as the synchronized static getInstance, so another thread calling
		// getInstance blocks until this first pass has finished all registrations; this thread may
		// still call getInstance because the lock is reentrant.
		synchronized (BundleContext.class) {
			if (instance != null) {
				// The context should only be initialized once, so every additional initialization is ignored
				return;
			}
			// Must be set before the getInstance calls below, since getInstance passes the static
			// field to assertInstanceIsNotNull and returns it.
			instance = this;

			// Here getInstance() is this object, so the location is this bundle's own directory.
			File bundleLocation = getInstance().getBundleInfo().getLocation();

			// Four paths are passed: the src-js folder under the bundle location, then the
			// generated-typedefs, root and js-cache entries resolved through the resource manager.
			CompilationPathParameters params = new CompilationPathParameters(
					new File(bundleLocation, "src-js"),
					getResourceManager().getResourceAsFile(GENERATED_FILES_FOLDER_NAME),
					getResourceManager().getResourceAsFile("."),
					getResourceManager().getResourceAsFile(JAVASCRIPT_DIRECTORY_NAME)
			);
			this.javaScriptManager = new JavaScriptManager(params);

			registerGlobalIndices();
			registerCssModules();

			// Service discovery runs before registerPerspectives, which adds each perspective
			// class as a further global service.
			ServiceRegistry.getInstance().findAndRegisterServices();

			ImageService.registerLookupContext(getInstance());

			registerPerspectives();
			registerUserOptions();
		}
	}

	/**
	 * Register global indices that are defined in plugins.
	 */
	private static void registerGlobalIndices() {
		// Collects the global index definitions found by IndexCrawler and hands them to the schema
		// registry in one call.
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/** Registers user options provided by this module. */
	private static void registerUserOptions() {
		UserOptionRegistry registry = UserOptionRegistry.getInstance();

		// The metric-visibility options go in first, then the four remaining options below; each
		// registration uses a distinct key string.
		registerVisibleMetricsUserOptions(registry);

		registry.registerOptionDescriptor("code.container.testgap.visibility",
				"Visibility settings for metrics in the test gap container table",
				TestGapContainerVisibilityOption.class, false, true);

		registry.registerOptionDescriptor("dashboard.lastAccessed",
				"The most recently opened dashboard per project",
				LastDashboardOpenedByUserOption.class, false, true);

		registry.registerOptionDescriptor("testcoverage.visibility",
				"Test coverage highlighting",
				TestCoverageVisibilityOption.class, false, true);

		registry.registerOptionDescriptor("debugging.enabled",
				"UI debugging enabled.",
				DebuggerEnabledOption.class, false, true
		);
	}

	private static void registerVisibleMetricsUserOptions(UserOptionRegistry registry) {
		registry.registerOptionDescriptor("code.container.metrics.visibility",
				"Visibility settings for metrics in the code container table",
				CodeContainerVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("architecture.container.metrics.visibility",
				"Visibility settings for metrics in the architecture container table",
				ArchitectureContainerVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("noncode.container.metrics.visibility",
				"Visibility settings for metrics in the non-code container table",
				NonCodeContainerVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("issue.container.metrics.visibility",
				"Visibility settings for metrics in the issue container table",
				IssueContainerVisibleMetricsOption.class, false, true);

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
	}

	/** Registers the modules provided by this plugin with the {@link CssRegistry} */
	private static void registerCssModules() {
		CssRegistry.getInstance().registerModule(MelnevoCssModule.class);
	}

	/** Registers the perspectives. */
	private static void registerPerspectives() {
		// Walks the constants in declaration order; a constant rejected by
		// shouldIncludePerspective gets neither a global service nor a descriptor entry.
		for (EMelnevoPerspective perspective : EMelnevoPerspective.values()) {
			if (shouldIncludePerspective(perspective)) {
				// The service is keyed by the page name, for example "dashboard" for DASHBOARD and
				// "project" for PROJECTS.
				ServiceRegistry.getInstance().registerGlobalService(
						perspective.getHtmlPageName(), perspective.getPerspectiveClass());
				// The same descriptor object held by the enum constant is added, so menu
				// visibility and access checks come from the enum definition.
				MelnevoPerspectiveRegistry.getInstance().addPerspective(perspective.getPerspectiveDescriptor());
			}
		}
	}

	/** Checks whether the perspective should be registered globally */
	private static boolean shouldIncludePerspective(EMelnevoPerspective perspective) {
		// Only AUDIT depends on the license; every other constant is registered, including REPORTS
		// when its feature toggle is off and those hidden from the menu.
		switch (perspective) {
			case AUDIT:
				return LicenseManager.getInstance().isAuditLicensed();
			default:
				return true;
		}
	}

	/** Returns the one and only instance. */
	public synchronized static BundleContext getInstance() {
		// Before the first construction has set the field, null is passed to the assertion here.
		assertInstanceIsNotNull(instance);
		return instance;
	}

	/**
	 * Only the object that became the singleton sets this field; a duplicate construction returns
	 * early, so its manager stays null.
	 */
	public JavaScriptManager getJavaScriptManager() {
		return javaScriptManager;
	}
}
