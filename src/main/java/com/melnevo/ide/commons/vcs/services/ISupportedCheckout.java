package com.melnevo.ide.commons.vcs.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;

/** Describes a checkout supported by a specific {@link ICheckoutFactory}. */
public interface ISupportedCheckout {

	/**
	 * Gets the name of the checkout which can be displayed to the user (e.g. in a dropdown selection).
	 */
	String getDisplayName();

	/**
	 * Tries to open a checkout.
	 *
	 * @return The checkout which was found for the given location. Or {@link Optional#empty()} if no relating checkout
	 * was found.
	 */
	Optional<ICheckout> openCheckout(IIDEProject project) throws RepositoryException;
}
