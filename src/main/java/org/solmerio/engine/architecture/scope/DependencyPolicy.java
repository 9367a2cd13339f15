package org.solmerio.engine.architecture.scope;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A policy that allows or denies the dependencies from the code of a source component to the code of
 * a target component. After the annotation of the architecture, the policy holds the dependencies of
 * the code it applies to; a denying policy is violated by each of them that is not tolerated.
 */
public class DependencyPolicy implements IPolicy {

	/** The component whose code depends on the target. */
	private final ComponentNode source;

	/** The component the source depends on. */
	private final ComponentNode target;

	/** Allow or deny. */
	private final EPolicyType type;

	/** The bend points of the policy arrow in the architecture editor. */
	private final List<Point> points;

	/**
	 * Whether the policy is not part of the definition but was created by the annotation for
	 * dependencies that no policy covers.
	 */
	private final boolean implicit;

	/** Dependencies that violate a denying policy but are accepted. */
	private final Set<TypeDependency> toleratedDependencies = new LinkedHashSet<>();

	/** The dependencies the policy applies to, with the places in the code where they occur. */
	private final Map<TypeDependency, List<ElementLocation>> typeDependencies = new LinkedHashMap<>();

	/** Constructor. */
	public DependencyPolicy(ComponentNode source, ComponentNode target, EPolicyType type, List<Point> points) {
		this(source, target, type, points, false);
	}

	/** Constructor. */
	private DependencyPolicy(ComponentNode source, ComponentNode target, EPolicyType type, List<Point> points,
			boolean implicit) {
		CCSMAssert.isNotNull(source, "Missing source component of policy");
		CCSMAssert.isNotNull(target, "Missing target component of policy");
		CCSMAssert.isNotNull(type, "Missing type of policy");
		this.source = source;
		this.target = target;
		this.type = type;
		this.points = points == null ? new ArrayList<>() : points;
		this.implicit = implicit;
	}

	/**
	 * Creates and registers a denying policy that is not part of the architecture definition, for
	 * dependencies between two components that no policy covers.
	 */
	public static DependencyPolicy createImplicitPolicy(ComponentNode source, ComponentNode target) {
		DependencyPolicy policy = new DependencyPolicy(source, target, EPolicyType.DENY, null, true);
		policy.registerWithComponents();
		return policy;
	}

	/** Registers the policy with its source component, which makes it part of the architecture. */
	public void registerWithComponents() {
		source.addOutgoingPolicy(this);
	}

	/** {@inheritDoc} */
	@Override
	public ComponentNode getSource() {
		return source;
	}

	/** {@inheritDoc} */
	@Override
	public ComponentNode getTarget() {
		return target;
	}

	/** {@inheritDoc} */
	@Override
	public EPolicyType getType() {
		return type;
	}

	/** Returns the bend points of the policy arrow in the architecture editor. */
	public List<Point> getPoints() {
		return points;
	}

	/** Returns whether the annotation created this policy for dependencies no policy covers. */
	public boolean isImplicit() {
		return implicit;
	}

	/** Adds a dependency that is accepted even though the policy denies it. */
	public void addToleratedTypeDependency(TypeDependency dependency) {
		toleratedDependencies.add(dependency);
	}

	/** {@inheritDoc} */
	@Override
	public Set<TypeDependency> getToleratedDependencies() {
		return Collections.unmodifiableSet(toleratedDependencies);
	}

	/** Adds a dependency of the code the policy applies to, with the places where it occurs. */
	public void addTypeDependency(TypeDependency dependency, List<ElementLocation> locations) {
		List<ElementLocation> known = typeDependencies.computeIfAbsent(dependency, key -> new ArrayList<>());
		if (locations != null) {
			known.addAll(locations);
		}
	}

	/** Returns the dependencies of the code the policy applies to. */
	public Set<TypeDependency> getTypeDependencies() {
		return Collections.unmodifiableSet(typeDependencies.keySet());
	}

	/** Returns the places in the code where the given dependency occurs (empty if unknown). */
	public List<ElementLocation> getLocations(TypeDependency dependency) {
		List<ElementLocation> locations = typeDependencies.get(dependency);
		if (locations == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(locations);
	}

	/**
	 * Returns the dependencies that violate the policy: for a denying policy all its dependencies that
	 * are not tolerated, for an allowing one none.
	 */
	public List<TypeDependency> getViolatingDependencies() {
		List<TypeDependency> violations = new ArrayList<>();
		if (type != EPolicyType.DENY) {
			return violations;
		}
		for (TypeDependency dependency : typeDependencies.keySet()) {
			if (!toleratedDependencies.contains(dependency)) {
				violations.add(dependency);
			}
		}
		return violations;
	}

	/** Returns whether the code keeps to the policy, i.e. whether no dependency violates it. */
	public EAssessmentType getAssessment() {
		if (getViolatingDependencies().isEmpty()) {
			return EAssessmentType.VALID;
		}
		return EAssessmentType.INVALID;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return source.getName() + " -" + type + "-> " + target.getName();
	}
}
