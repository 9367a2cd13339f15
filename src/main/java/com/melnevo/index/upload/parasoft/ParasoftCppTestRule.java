package com.melnevo.index.upload.parasoft;

import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A rule of Parasoft C/C++test as listed in its XML report: id, description and severity (1 is the most severe, 5
 * the least).
 */
public class ParasoftCppTestRule implements IExternalToolRule {

	/** Rules with this severity or a more severe one (lower number) give red findings. */
	private static final int MAX_RED_SEVERITY = 2;

	/** The rule id. */
	private final String id;

	/** The description of the rule. */
	private final String description;

	/** The category of the rule, or <code>null</code>. */
	private final @Nullable String category;

	/** The severity (1 to 5), or <code>null</code> if unknown. */
	private final @Nullable Integer severity;

	/** Constructor. */
	public ParasoftCppTestRule(String id, String description, @Nullable String category,
			@Nullable Integer severity) {
		this.id = id;
		this.description = description;
		this.category = category;
		this.severity = severity;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return description;
	}

	/** {@inheritDoc} The full description names the category, if known. */
	@Override
	public @Nullable String getFullDescription() {
		if (category == null) {
			return null;
		}
		return "Category: " + category;
	}

	/** {@inheritDoc} Severities 1 and 2 are red, the others yellow; unknown severities keep the tool's rating. */
	@Override
	public EFindingEnablement getFindingEnablement() {
		if (severity == null) {
			return EFindingEnablement.AUTO;
		}
		if (severity <= MAX_RED_SEVERITY) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}
}
