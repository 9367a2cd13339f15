package com.melnevo.ide.commons.vcs;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.io.IOException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Utilities for working with the {@link ICheckout}s of resources.
 */
public final class CheckoutUtils {

	private static final Logger LOGGER = LogManager.getLogger(CheckoutUtils.class);

	private CheckoutUtils() {
		// utility class
	}

	/**
	 * Returns the branch of the checkout that contains the given resource's project. Empty if the resource is in no
	 * project, the project is not under a supported version control or the branch cannot be determined.
	 */
	public static Optional<String> getPrimaryBranch(ICheckoutFactory checkoutFactory, IPhysicalResource resource) {
		Optional<IIDEProject> project = resource.getIDEProject();
		if (!project.isPresent()) {
			return Optional.empty();
		}
		try {
			Optional<ICheckout> checkout = checkoutFactory.openCheckout(project.get());
			if (!checkout.isPresent()) {
				return Optional.empty();
			}
			try (ICheckout openCheckout = checkout.get()) {
				return openCheckout.getPrimaryBranch();
			}
		} catch (RepositoryException | IOException e) {
			LOGGER.warn("Could not determine the branch of " + resource.getPath(), e);
			return Optional.empty();
		}
	}
}
