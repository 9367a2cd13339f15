package com.melnevo.index.upload;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A rule of an external analysis tool, as described by the tool itself (e.g. in its report). Used to create the
 * finding descriptions of the tool's findings.
 */
public interface IExternalToolRule {

	/** Returns the id of the rule, which is the finding type id of its findings. */
	String getId();

	/** Returns the short description (name) of the rule. */
	String getShortDescription();

	/** Returns the full description of the rule, or <code>null</code> if there is none. */
	@Nullable
	String getFullDescription();

	/** Returns whether and how findings of the rule are reported by default. */
	EFindingEnablement getFindingEnablement();
}
