package org.solmerio.engine.index.dependencies;

/**
 * Holds settings for the dependency extraction.
 */
public class DependencyExtractionSettings {

	/** Whether dependencies to third-party types are included. */
	public final boolean includeThirdPartyDependencies;

	/** Whether intermediary types in call chains are included. */
	public final boolean includeIntermediaryTypesInCallChain;

	/** Constructor */
	public DependencyExtractionSettings(boolean includeThirdPartyDependencies,
			boolean includeIntermediaryTypesInCallChain) {
		// Both flags are fixed at construction; extractors read them through the settings field
		// set on each extraction call.
		this.includeThirdPartyDependencies = includeThirdPartyDependencies;
		this.includeIntermediaryTypesInCallChain = includeIntermediaryTypesInCallChain;
	}
}
