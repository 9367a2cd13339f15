/*
 * Sets up the landing bundle when it is first constructed: the first context object becomes the
 * shared instance, and only while the demo landing page feature toggle is enabled does it register
 * services, the image lookup context, a user registration options descriptor and a login page
 * decorator. The decorator reads the registration options from the global storage each time the
 * login page asks for a decoration, and offers a registration link only when those options exist
 * and are enabled. getInstance returns that first context.
 */
package com.melnevo.landing;

import com.melnevo.landing.registration.RegistrationOptions;
import com.melnevo.ui.login.MelnevoLoginService;
import com.melnevo.ui.resources.ImageService;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;

/**
 * The landing bundle's context.
 */
public class BundleContext extends BundleContextBase {

	/** The singleton instance. */
	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundle) {
		super(bundle);
		synchronized (BundleContext.class) {
			// A later constructor call keeps the first instance and skips all registration, so the
			// setup below runs at most once.
			if (instance != null) {
				return;
			}
			instance = this;

			if (EFeatureToggle.ENABLE_DEMO_LANDING_PAGE.isEnabled()) {
				ServiceRegistry.getInstance().findAndRegisterServices();
				// getInstance already returns this object here, because instance was just
				// assigned, and its class lock is already held by this thread.
				ImageService.registerLookupContext(getInstance());
				registerGlobalOptions();
				registerLoginDecorator();
			}
		}
	}

	/** Register the available global options. */
	private static void registerGlobalOptions() {
		ServerOptionRegistry.getInstance().registerOptionDescriptor("registration.options", "User Registration",
				RegistrationOptions.class, false, false);
	}

	/** Registers a custom login decorator. */
	private static void registerLoginDecorator() {
		MelnevoLoginService.addDecorator(new MelnevoLoginService.ILoginPageDecorator() {

			@Override
			public MelnevoLoginService.LoginPageDecoration provideDecoration(
					SchemaAwareStorageSystem globalStorageSystem) {
				try {
					ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
					RegistrationOptions registrationOption = (RegistrationOptions) ServerOptionRegistry.getInstance()
							.getOption("server", "registration.options", null, RegistrationOptions.class,
									optionIndex);
					// A missing option entry is treated like a disabled one, so no registration
					// link is shown.
					if (registrationOption == null || !registrationOption.enabled) {
						return null;
					}
				} catch (StorageException e) {
					// A storage failure while reading the option also leaves the login page
					// without a decoration instead of failing the page.
					return null;
				}

				return new MelnevoLoginService.LoginPageDecoration("No account yet? ", "Register here!",
						"landing.html#registration//");
			}
		});
	}

	/**
	 * Returns the singleton instance.
	 *
	 * @throws IllegalStateException if no instance is available.
	 */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
