/*
 * Data carrier for an architecture exchanged as JSON. The constructor takes only the scalar
 * settings. Root components, policies and constraints start as empty collections, and the getters
 * return those same instances, so whatever the caller adds is visible to ArchitectureEditorUtils
 * when it builds the definition.
 */
package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.commons.architecture.EFindingCreationType;

/** Architecture Info used as a communication protocol. */
public class ArchitectureInfo {

	/**
	 * These key names are shared by the field annotations and the creator parameters, so both map
	 * the same JSON keys.
	 */
	private static final String IS_FILE_BASED_PROPERTY = "isFileBased";
	private static final String NAME_PROPERTY = "name";
	private static final String SCOPE_INCLUDE_PATTERN_PROPERTY = "scopeIncludePattern";
	private static final String SCOPE_EXCLUDE_PATTERN_PROPERTY = "scopeExcludePattern";

	@JsonProperty(IS_FILE_BASED_PROPERTY)
	private boolean isFileBased;

	/**
	 * Always starts as VIOLATIONS_ORPHANS. Neither the constructor nor any method here sets it.
	 */
	@JsonProperty("findingCreation")
	private final EFindingCreationType findingCreation = EFindingCreationType.VIOLATIONS_ORPHANS;

	@JsonProperty(NAME_PROPERTY)
	private String name;

	@JsonProperty(SCOPE_INCLUDE_PATTERN_PROPERTY)
	private String scopeIncludePattern;

	@JsonProperty(SCOPE_EXCLUDE_PATTERN_PROPERTY)
	private String scopeExcludePattern;

	/**
	 * The JSON key "root" holds the top-level components that getComponents returns.
	 */
	@JsonProperty("root")
	private final List<ArchitectureComponentInfo> root;

	@JsonProperty("policies")
	private final List<ArchitecturePolicyInfo> policies;

	@JsonProperty("constraints")
	private final Set<Constraint> constraints;

	@JsonCreator
	public ArchitectureInfo(@JsonProperty(IS_FILE_BASED_PROPERTY) boolean isFileBased,
							@JsonProperty(NAME_PROPERTY) String name,
							@JsonProperty(SCOPE_INCLUDE_PATTERN_PROPERTY) String scopeIncludePattern,
							@JsonProperty(SCOPE_EXCLUDE_PATTERN_PROPERTY) String scopeExcludePattern) {
		// Each instance gets new empty collections, so the getters return empty collections rather
		// than null when nothing was added.
		this.root = new ArrayList<>();
		this.policies = new ArrayList<>();
		this.constraints = new HashSet<>();
		this.isFileBased = isFileBased;
		this.name = name;
		this.scopeIncludePattern = scopeIncludePattern;
		this.scopeExcludePattern = scopeExcludePattern;
	}

	public List<ArchitectureComponentInfo> getComponents() {
		return root;
	}

	public List<ArchitecturePolicyInfo> getPolicies() {
		return policies;
	}

	public Set<Constraint> getConstraints() {
		return constraints;
	}

	public String getName() {
		return name;
	}

	public boolean isFileBased() {
		return isFileBased;
	}

	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}
}
