package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A component of an architecture. The code mappings decide which elements of the code (types, or
 * files in a file-based architecture) belong to the component; sub-components refine it. After the
 * architecture was annotated (see
 * {@link org.solmerio.engine.architecture.assessment.ArchitectureAnnotater}) the component knows
 * the elements mapped to it.
 */
public class ComponentNode {

	/** The name, unique within the architecture. */
	private final String name;

	/** Position of the upper left corner in the architecture editor. */
	private final Point position;

	/** Size of the component in the architecture editor. */
	private final Dimension dimension;

	/** The stereotype. */
	private final EStereotype stereotype;

	/** Description entered by the user; may be null. */
	private String description;

	/** The code mappings in the order they were added. */
	private final List<CodeMapping> codeMappings = new ArrayList<>();

	/** The direct sub-components. */
	private final List<ComponentNode> subComponents = new ArrayList<>();

	/** The component this one is a sub-component of; null for a top-level component. */
	private ComponentNode parent;

	/** The policies whose source this component is. */
	private final List<DependencyPolicy> outgoingPolicies = new ArrayList<>();

	/** The elements the annotation mapped directly to this component (not to a sub-component). */
	private final Set<String> matchedTypes = new TreeSet<>();

	/** Constructor. */
	public ComponentNode(String name, Point position, Dimension dimension, EStereotype stereotype) {
		CCSMAssert.isNotNull(name);
		this.name = name;
		this.position = position;
		this.dimension = dimension;
		this.stereotype = stereotype;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the position in the architecture editor. */
	public Point getPosition() {
		return position;
	}

	/** Returns the size in the architecture editor. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns the stereotype. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the description; may be null. */
	public String getDescription() {
		return description;
	}

	/** Sets the description; may be null. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Adds a regular expression for elements that belong to this component. */
	public void addIncludeRegex(String regex, ILogger logger) throws SolmeRioException {
		addCodeMapping(ECodeMappingType.INCLUDE, regex, logger);
	}

	/**
	 * Adds a regular expression for elements that do not belong to this component, even if an
	 * include expression matches them.
	 */
	public void addExcludeRegex(String regex, ILogger logger) throws SolmeRioException {
		addCodeMapping(ECodeMappingType.EXCLUDE, regex, logger);
	}

	/** Adds a code mapping; an invalid regular expression is logged and reported as exception. */
	private void addCodeMapping(ECodeMappingType type, String regex, ILogger logger) throws SolmeRioException {
		if (regex == null) {
			throw new SolmeRioException("Missing regular expression in code mapping of component " + name);
		}
		try {
			codeMappings.add(new CodeMapping(type, regex));
		} catch (PatternSyntaxException e) {
			logger.error("Invalid regular expression '" + regex + "' in component " + name, e);
			throw new SolmeRioException("Invalid regular expression '" + regex + "' in component " + name, e);
		}
	}

	/** Returns the code mappings in the order they were added. */
	public List<ICodeMapping> getCodeMappings() {
		return Collections.unmodifiableList(codeMappings);
	}

	/**
	 * Returns whether the given element belongs to this component by its own code mappings: an
	 * include mapping matches it and no exclude mapping does.
	 */
	public boolean matches(String element) {
		boolean included = false;
		for (CodeMapping mapping : codeMappings) {
			if (!mapping.matches(element)) {
				continue;
			}
			if (mapping.getType() == ECodeMappingType.EXCLUDE) {
				return false;
			}
			included = true;
		}
		return included;
	}

	/** Adds a sub-component, which must not belong to another component yet. */
	public void addSubComponent(ComponentNode subComponent) {
		CCSMAssert.isTrue(subComponent.parent == null, "Component " + subComponent.name + " already has a parent");
		subComponent.parent = this;
		subComponents.add(subComponent);
	}

	/** Returns whether this component has sub-components. */
	public boolean hasSubComponents() {
		return !subComponents.isEmpty();
	}

	/** Returns the direct sub-components. */
	public List<ComponentNode> getSubComponents() {
		return Collections.unmodifiableList(subComponents);
	}

	/** Returns the component this one is a sub-component of; null for a top-level component. */
	public ComponentNode getParent() {
		return parent;
	}

	/** Returns whether this component (strictly) contains the given one. */
	public boolean isAncestorOf(ComponentNode other) {
		for (ComponentNode current = other.parent; current != null; current = current.parent) {
			if (current == this) {
				return true;
			}
		}
		return false;
	}

	/** Returns the number of components this one is nested in. */
	public int getDepth() {
		int depth = 0;
		for (ComponentNode current = parent; current != null; current = current.parent) {
			depth++;
		}
		return depth;
	}

	/** Returns this component and all components nested in it, parents before children. */
	public List<ComponentNode> getSelfAndAllSubComponents() {
		List<ComponentNode> result = new ArrayList<>();
		collectSelfAndSubComponents(result);
		return result;
	}

	/** Adds this component and all nested ones to the list, parents before children. */
	private void collectSelfAndSubComponents(List<ComponentNode> result) {
		result.add(this);
		for (ComponentNode subComponent : subComponents) {
			subComponent.collectSelfAndSubComponents(result);
		}
	}

	/** Registers a policy whose source this component is. */
	/* package */ void addOutgoingPolicy(DependencyPolicy policy) {
		CCSMAssert.isTrue(getPolicyTo(policy.getTarget()) == null,
				"Duplicate policy from " + name + " to " + policy.getTarget().getName());
		outgoingPolicies.add(policy);
	}

	/** Returns the policies whose source this component is. */
	public List<DependencyPolicy> getOutgoingPolicies() {
		return Collections.unmodifiableList(outgoingPolicies);
	}

	/** Returns the policy from this component to the given one, or null if there is none. */
	public DependencyPolicy getPolicyTo(ComponentNode target) {
		for (DependencyPolicy policy : outgoingPolicies) {
			if (policy.getTarget() == target) {
				return policy;
			}
		}
		return null;
	}

	/** Maps the given element directly to this component (done by the annotation). */
	public void addMatchedType(String element) {
		matchedTypes.add(element);
	}

	/**
	 * Returns the elements (types, or uniform paths in a file-based architecture) the annotation
	 * mapped directly to this component, sorted.
	 */
	public Set<String> getMatchedTypes() {
		return Collections.unmodifiableSet(matchedTypes);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}
