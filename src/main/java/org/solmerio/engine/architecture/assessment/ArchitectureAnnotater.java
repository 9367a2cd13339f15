package org.solmerio.engine.architecture.assessment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Assesses the code against an architecture and annotates the architecture with the result.
 * <p>
 * The code is given as scope: for each element (a type, or a file in a file-based architecture) the
 * elements it depends on, with the places in the code where the dependencies occur. Elements outside
 * the scope patterns of the architecture are ignored.
 * <ul>
 * <li>Each element is mapped to the most deeply nested component whose code mappings match it. An
 * element that is also matched by an enclosing component is reported as overlap of that component.
 * Elements of the scope that no component matches are orphans.</li>
 * <li>Each dependency between elements of two different components is assigned to the policy that
 * governs it: the policy between the most specific components enclosing source and target. A
 * dependency between a component and a component nested in it needs no policy. A dependency that no
 * policy governs is not allowed; it is assigned to an implicit denying policy between the two
 * components.</li>
 * </ul>
 */
public class ArchitectureAnnotater {

	/** The architecture to annotate. */
	private final ArchitectureDefinition architecture;

	/** The elements of the code with the elements they depend on. */
	private final Map<String, ListMap<String, ElementLocation>> scope;

	/** Constructor. */
	public ArchitectureAnnotater(ArchitectureDefinition architecture,
			Map<String, ListMap<String, ElementLocation>> scope) {
		this.architecture = architecture;
		this.scope = scope;
	}

	/**
	 * Maps the elements of the scope to the components, records orphans and overlaps, and assigns the
	 * dependencies to the policies. The architecture must not have been annotated before.
	 */
	public void annotateArchitectureWithResult() {
		Map<String, ComponentNode> componentsByElement = mapElementsToComponents();
		assignDependenciesToPolicies(componentsByElement);
	}

	/** Maps all elements in scope to components and returns the mapping of the matched ones. */
	private Map<String, ComponentNode> mapElementsToComponents() {
		Set<String> elements = new TreeSet<>();
		for (Map.Entry<String, ListMap<String, ElementLocation>> entry : scope.entrySet()) {
			addIfInScope(entry.getKey(), elements);
			for (String target : entry.getValue().getKeys()) {
				addIfInScope(target, elements);
			}
		}

		List<ComponentNode> components = architecture.getAllComponents();
		Map<String, ComponentNode> componentsByElement = new HashMap<>();
		for (String element : elements) {
			ComponentNode component = findComponent(element, components);
			if (component != null) {
				component.addMatchedType(element);
				componentsByElement.put(element, component);
			} else if (scope.containsKey(element)) {
				// only elements of the analyzed code are orphans, not e.g. library types they use
				architecture.addOrphan(element);
			}
		}
		return componentsByElement;
	}

	/** Adds the element to the set if it is in the scope of the architecture. */
	private void addIfInScope(String element, Set<String> elements) {
		if (architecture.isInScope(element)) {
			elements.add(element);
		}
	}

	/**
	 * Returns the most deeply nested component matching the element (the first one of equal depth),
	 * or null if none matches. Records an overlap for each matching component that encloses another
	 * matching one.
	 */
	private ComponentNode findComponent(String element, List<ComponentNode> components) {
		List<ComponentNode> matching = new ArrayList<>();
		for (ComponentNode component : components) {
			if (component.matches(element)) {
				matching.add(component);
			}
		}

		ComponentNode deepest = null;
		for (ComponentNode component : matching) {
			if (deepest == null || component.getDepth() > deepest.getDepth()) {
				deepest = component;
			}
			for (ComponentNode other : matching) {
				if (component.isAncestorOf(other)) {
					architecture.addOverlapWarning(component, element);
					break;
				}
			}
		}
		return deepest;
	}

	/** Assigns each dependency between two components to the policy that governs it. */
	private void assignDependenciesToPolicies(Map<String, ComponentNode> componentsByElement) {
		for (String source : new TreeSet<>(scope.keySet())) {
			ComponentNode sourceComponent = componentsByElement.get(source);
			if (sourceComponent == null) {
				continue;
			}
			ListMap<String, ElementLocation> dependencies = scope.get(source);
			for (String target : new TreeSet<>(dependencies.getKeys())) {
				ComponentNode targetComponent = componentsByElement.get(target);
				if (targetComponent == null || targetComponent == sourceComponent) {
					continue;
				}
				DependencyPolicy policy = findPolicy(sourceComponent, targetComponent);
				if (policy == null) {
					if (sourceComponent.isAncestorOf(targetComponent) || targetComponent.isAncestorOf(sourceComponent)) {
						continue;
					}
					policy = DependencyPolicy.createImplicitPolicy(sourceComponent, targetComponent);
				}
				policy.addTypeDependency(new TypeDependency(source, target), dependencies.getCollection(target));
			}
		}
	}

	/**
	 * Returns the policy governing dependencies from the source to the target component: the policy
	 * between the most specific enclosing components, preferring a more specific source. Returns null
	 * if there is none.
	 */
	private DependencyPolicy findPolicy(ComponentNode sourceComponent, ComponentNode targetComponent) {
		for (ComponentNode source = sourceComponent; isComponent(source); source = source.getParent()) {
			for (ComponentNode target = targetComponent; isComponent(target); target = target.getParent()) {
				if (source == target) {
					// both lie in this component, its enclosing components do not govern the dependency
					return null;
				}
				DependencyPolicy policy = source.getPolicyTo(target);
				if (policy != null) {
					return policy;
				}
			}
		}
		return null;
	}

	/** Returns whether the node is a component of the architecture (not the definition itself). */
	private boolean isComponent(ComponentNode node) {
		return node != null && node != architecture;
	}
}
