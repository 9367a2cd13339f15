package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The definition of an architecture, read from an <code>.architecture</code> file or built by the
 * architecture editor. The definition is the root component: its sub-components are the top-level
 * components of the architecture, its name is the uniform path of the architecture. Besides the
 * components and their policies it holds the scope (the include and exclude patterns that select the
 * analyzed elements), whether the elements are files or types, and which findings the assessment
 * creates. After the annotation (see
 * {@link org.solmerio.engine.architecture.assessment.ArchitectureAnnotater}) it also holds the
 * orphans and the overlap warnings.
 */
public class ArchitectureDefinition extends ComponentNode {

	/** The file extension of architecture files. */
	private static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/** Whether the elements are files (uniform paths) rather than types. */
	private final boolean fileBased;

	/** Which findings the assessment creates. */
	private final EFindingCreationType findingCreation;

	/** Regular expression selecting the analyzed elements; empty selects all. */
	private final String scopeIncludePattern;

	/** Regular expression removing elements from the analysis; empty removes none. */
	private final String scopeExcludePattern;

	/** Compiled {@link #scopeIncludePattern}; null if empty. */
	private final Pattern compiledScopeIncludePattern;

	/** Compiled {@link #scopeExcludePattern}; null if empty. */
	private final Pattern compiledScopeExcludePattern;

	/** The constraints on dependencies between element name patterns. */
	private final Set<Constraint> constraints = new LinkedHashSet<>();

	/** Elements in scope that the annotation could not map to any component. */
	private final Set<String> orphans = new TreeSet<>();

	/**
	 * For each component name, the elements that are matched by that component as well as by one of
	 * its sub-components.
	 */
	private final Map<String, List<String>> overlapWarnings = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @throws java.util.regex.PatternSyntaxException
	 *             if a scope pattern is not a valid regular expression
	 */
	public ArchitectureDefinition(String name, boolean fileBased, EFindingCreationType findingCreation,
			String scopeIncludePattern, String scopeExcludePattern) {
		super(name, new Point(0, 0), new Dimension(0, 0), EStereotype.NONE);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation == null ? EFindingCreationType.VIOLATIONS_ORPHANS : findingCreation;
		this.scopeIncludePattern = StringUtils.emptyIfNull(scopeIncludePattern);
		this.scopeExcludePattern = StringUtils.emptyIfNull(scopeExcludePattern);
		this.compiledScopeIncludePattern = compileIfNotEmpty(this.scopeIncludePattern);
		this.compiledScopeExcludePattern = compileIfNotEmpty(this.scopeExcludePattern);
	}

	/** Returns the compiled pattern, or null for an empty one. */
	private static Pattern compileIfNotEmpty(String pattern) {
		if (pattern.isEmpty()) {
			return null;
		}
		return Pattern.compile(pattern);
	}

	/** Returns whether the given uniform path is the path of an architecture file. */
	public static boolean isArchitectureFile(String uniformPath) {
		return uniformPath != null && uniformPath.endsWith(ARCHITECTURE_FILE_EXTENSION);
	}

	/** Returns whether the elements are files (uniform paths) rather than types. */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Returns which findings the assessment creates. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the regular expression selecting the analyzed elements; empty selects all. */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Returns the regular expression removing elements from the analysis; empty removes none. */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Returns whether the given element is analyzed, according to the scope patterns. */
	public boolean isInScope(String element) {
		if (compiledScopeIncludePattern != null && !compiledScopeIncludePattern.matcher(element).matches()) {
			return false;
		}
		return compiledScopeExcludePattern == null || !compiledScopeExcludePattern.matcher(element).matches();
	}

	/** Adds constraints. */
	public void addConstraints(Collection<Constraint> constraints) {
		this.constraints.addAll(constraints);
	}

	/** Returns the constraints. */
	public Set<Constraint> getConstraints() {
		return Collections.unmodifiableSet(constraints);
	}

	/** Returns all components of the architecture (without the definition itself), parents first. */
	public List<ComponentNode> getAllComponents() {
		List<ComponentNode> components = getSelfAndAllSubComponents();
		return components.subList(1, components.size());
	}

	/** Returns the component with the given name, or null if there is none. */
	public ComponentNode getComponentByName(String name) {
		for (ComponentNode component : getSelfAndAllSubComponents()) {
			if (component.getName().equals(name)) {
				return component;
			}
		}
		return null;
	}

	/** Returns all registered policies, in the order of their source components. */
	public List<DependencyPolicy> getAllPolicies() {
		List<DependencyPolicy> policies = new ArrayList<>();
		for (ComponentNode component : getSelfAndAllSubComponents()) {
			policies.addAll(component.getOutgoingPolicies());
		}
		return policies;
	}

	/** Returns all registered policies sorted by the names of their source and target components. */
	public List<DependencyPolicy> getSortedPolicies() {
		List<DependencyPolicy> policies = getAllPolicies();
		policies.sort(Comparator.comparing((DependencyPolicy policy) -> policy.getSource().getName())
				.thenComparing(policy -> policy.getTarget().getName()));
		return policies;
	}

	/** Records an element in scope that no component matches (done by the annotation). */
	public void addOrphan(String element) {
		orphans.add(element);
	}

	/** Returns the elements in scope that no component matches, sorted. */
	public Set<String> getOrphans() {
		return Collections.unmodifiableSet(orphans);
	}

	/**
	 * Records that the given element is matched by the component as well as by one of its
	 * sub-components (done by the annotation).
	 */
	public void addOverlapWarning(ComponentNode component, String element) {
		overlapWarnings.computeIfAbsent(component.getName(), name -> new ArrayList<>()).add(element);
	}

	/**
	 * Returns the elements that are matched by the given component as well as by one of its
	 * sub-components. The returned list may be changed by the caller.
	 */
	public List<String> getOverlapComponentsWarnings(ComponentNode component) {
		return new ArrayList<>(overlapWarnings.getOrDefault(component.getName(), Collections.emptyList()));
	}
}
