package com.melnevo.ide.commons.vcs.services.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.git.GitCheckout;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Generic implementation of the {@link ICheckoutFactory} which uses {@link SupportedCheckouts}.
 *
 * @see ICheckoutFactory
 */
public class GenericCheckoutFactory implements ICheckoutFactory {

	private static final Logger LOGGER = LogManager.getLogger(GenericCheckoutFactory.class);

	/** All vcs {@link ICheckout} this factory can provide. */
	private enum SupportedCheckouts implements ISupportedCheckout {
		GIT {
			@Override
			public String getDisplayName() {
				return "Git";
			}

			@Override
			public Optional<ICheckout> openCheckout(IIDEProject project) throws RepositoryException {
				ResourceReference projectReference = project.getRootDirectory().toReference();
				// A root that is not on the local file system cannot be opened as a Git
				// repository, so no checkout is reported.
				if (!projectReference.hasPath()) {
					// If the resource is not on the local file system (e.g. it is an IFileStore on Eclipse),
					// we cannot check whether it is a Git repository.
					return Optional.empty();
				}

				// A missing repository is reported as empty, while a repository that exists but
				// cannot be opened raises RepositoryException.
				Optional<GitCheckout> gitCheckout = GitCheckout.open(projectReference.toPath());
				if (gitCheckout.isPresent()) {
					LOGGER.debug("Found {} checkout.", getDisplayName());
					return Optional.of(gitCheckout.get());
				}

				LOGGER.debug("Did not find {} checkout.", getDisplayName());
				return Optional.empty();
			}
		}
	}

	@Override
	public final Optional<ICheckout> openCheckout(IIDEProject project) throws RepositoryException {
		LOGGER.debug("Searching checkout for {}.", project.getRootDirectory().toReference());
		// Supported checkouts are tried in enum order and the first one found wins, so the order
		// of the constants decides precedence when more than one type could match.
		for (ISupportedCheckout supportedCheckout : getSupportedCheckouts()) {
			// A RepositoryException from one type stops the search instead of falling through to
			// the next type.
			Optional<ICheckout> checkout = supportedCheckout.openCheckout(project);
			if (checkout.isPresent()) {
				return checkout;
			}
		}
		return Optional.empty();
	}

	@Override
	public ImmutableList<ISupportedCheckout> getSupportedCheckouts() {
		// A fresh immutable copy is returned each time, so callers cannot change the set of
		// supported checkouts.
		return ImmutableList.copyOf(SupportedCheckouts.values());
	}
}
