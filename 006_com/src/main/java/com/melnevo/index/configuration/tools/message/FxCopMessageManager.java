package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.FxCopConfiguration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.resources.Resource;

/** The message manager for the FxCop findings. */
public class FxCopMessageManager extends TsvMessageManagerBase {

	/** Singleton instance */
	private static FxCopMessageManager instance;

	/** Creates a new instance. */
	private FxCopMessageManager() {
		super(Resource.of(FxCopConfiguration.class, "message/fxcop/check-mappings.tsv"));
	}

	/** Returns the singleton instance. */
	public static synchronized FxCopMessageManager getInstance() throws ProjectConfigurationException {
		// Created lazily under the class lock, so concurrent callers share one instance and the
		// mappings file is read once.
		if (instance == null) {
			instance = new FxCopMessageManager();
		}
		return instance;
	}

	/**
	 * Returns the findings group of the first mapped check whose name contains the given check id, or null if there
	 * is none.
	 */
	@Override
	public @Nullable String getFindingsGroupNameFor(String ruleId) {
		// Matching is by substring, so the first mapped name containing the id wins; with
		// overlapping ids the map's iteration order decides.
		for (String name : checkMappings.keySet()) {
			if (name.contains(ruleId)) {
				return checkMappings.get(name).group;
			}
		}
		return null;
	}

	@Override
	public @NonNull String getReadableNameFor(String ruleId) {
		for (String name : checkMappings.keySet()) {
			if (name.contains(ruleId)) {
				return name;
			}
		}
		// Returns an empty string rather than null when no name contains the id, as the NonNull
		// contract requires.
		return "";
	}

	@Override
	public boolean hasRule(String ruleId) {
		// Uses the same substring rule as the lookups above, so hasRule is true exactly when they
		// find a match.
		return checkMappings.keySet().stream().anyMatch(checkName -> checkName.contains(ruleId));
	}

	@Override
	public String getFindingCategoryName() {
		return "FxCop";
	}
}
