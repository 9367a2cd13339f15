/*
 * Adds an SVN entry, which needs an IntelliJ project to load, to the generic checkout detection:
 * the supported list is the inherited entries followed by every constant of a private enum. The
 * SVN constant asks SvnCheckout to open the project and logs whether a checkout was found.
 */
package com.melnevo.ide.intellij.vcs.services;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;
import com.melnevo.ide.commons.vcs.services.impl.GenericCheckoutFactory;
import com.melnevo.ide.intellij.vcs.svn.SvnCheckout;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Supports the detection of the checkout in an IntelliJ project.
 */
public class IntelliJCheckoutFactory extends GenericCheckoutFactory {

	private static final Logger LOGGER = LogManager.getLogger(IntelliJCheckoutFactory.class);

	@Override
	public ImmutableList<ISupportedCheckout> getSupportedCheckouts() {
		// Inherited entries come first and keep their order, and each call builds a new immutable
		// list.
		return ImmutableList.<ISupportedCheckout>builder().addAll(super.getSupportedCheckouts())
				.add(MoreSupportedCheckouts.values()).build();
	}

	/**
	 * This enum contains supported checkouts that require an intellij instance to load.
	 */
	private enum MoreSupportedCheckouts implements ISupportedCheckout {

		SVN {
			@Override
			public String getDisplayName() {
				return "SVN";
			}

			@Override
			public Optional<ICheckout> openCheckout(IIDEProject project) {
				// Any wrapped project that is not an IntelliJ Project fails here with a
				// ClassCastException.
				Project intellijProject = (Project) project.getProject();
				Optional<SvnCheckout> svnCheckout = SvnCheckout.open(intellijProject);
				if (svnCheckout.isPresent()) {
					LOGGER.debug("Found {} checkout.", getDisplayName());
					// Re-wrapped because Optional<SvnCheckout> is not assignable to
					// Optional<ICheckout>.
					return Optional.of(svnCheckout.get());
				} else {
					LOGGER.debug("Did not find {} checkout.", getDisplayName());
					return Optional.empty();
				}
			}
		};
	}
}
