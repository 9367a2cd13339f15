/*
 * Keeps the first constructed context as a static singleton and, only when the demo landing page
 * toggle is on, wires the landing features into the server: it registers the bundle's services,
 * the image lookup context, the registration option descriptor and a login page decorator. The
 * decorator reads the registration option each time it is asked and adds a registration link only
 * when the option exists and is enabled. getInstance returns the stored instance, so a constructor
 * must have run first.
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

public class BundleContext extends BundleContextBase {

	/** Instance variables. Must be synchronized on classname! */
	private static BundleContext instance = null;

	/** Constructor for creating BundleContext. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// Locking on the class matches the static synchronized getInstance, which holds the same
		// lock; a second construction returns early without registering anything, so services and
		// the decorator are set up at most once.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;

			if (EFeatureToggle.ENABLE_DEMO_LANDING_PAGE.isEnabled()) {
				ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
				ImageService.registerLookupContext(getInstance());

				registerGlobalOptions();
				registerLoginDecorator();
			}
		}
	}

	private static void registerGlobalOptions() {
		ServerOptionRegistry.getInstance()
				.registerOptionDescriptor(RegistrationOptions.OPTION_NAME, RegistrationOptions.OPTION_DESCRIPTION,
						RegistrationOptions.class, false, false);
	}

	private static void registerLoginDecorator() {
		MelnevoLoginService.addDecorator(new MelnevoLoginService.ILoginPageDecorator() {
			@Override
			public MelnevoLoginService.LoginPageDecoration provideDecoration(
					SchemaAwareStorageSystem globalStorageSystem) {
				// A storage error while reading the option yields no decoration, so the login page
				// still renders without the link.
				try {
					ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
					RegistrationOptions registrationOption = ServerOptionRegistry.getInstance().getOption("server",
							RegistrationOptions.OPTION_NAME, null, RegistrationOptions.class, optionIndex);
					if (registrationOption == null || !registrationOption.enabled) {
						return null;
					}

					return new MelnevoLoginService.LoginPageDecoration("No account yet? ", "Register here!",
							"landing.html#registration//");
				} catch (StorageException e) {
					return null;
				}
			}
		});
	}

	/** Returns the singleton instance. */
	public synchronized static BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
