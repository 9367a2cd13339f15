package com.melnevo.ide.commons.vcs.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A service that retrieves the {@link ICheckout} corresponding to a certain {@link IIDEProject}.
 */
public interface ICheckoutFactory extends IPluginService {

	/**
	 * Gets a list of the checkouts supported by this factory. These are the checkouts the factory is capable of
	 * finding, not necessarily finds at its current location. E.g. in case of a Git factory,
	 * {@link com.melnevo.ide.commons.vcs.git.GitCheckout} is supported.
	 */
	ImmutableList<ISupportedCheckout> getSupportedCheckouts();

	/**
	 * Tries to open a checkout.
	 *
	 * @return The checkout which was found for the given location. Or {@link Optional#empty()} if no relating checkout
	 * was found.
	 */
	Optional<ICheckout> openCheckout(IIDEProject project) throws RepositoryException;
}
