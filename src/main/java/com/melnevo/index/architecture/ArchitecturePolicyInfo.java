package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.TypeDependencyInfo;

/**
 * A dependency policy between two components as the architecture editor sends it (part of
 * {@link ArchitectureInfo}).
 */
public class ArchitecturePolicyInfo {

	private static final String SOURCE_PROPERTY = "source";
	private static final String TARGET_PROPERTY = "target";
	private static final String POLICY_TYPE_PROPERTY = "policyType";
	private static final String POINTS_PROPERTY = "points";
	private static final String TOLERATED_DEPENDENCIES_PROPERTY = "toleratedDependencies";

	/** Name of the source component. */
	@JsonProperty(SOURCE_PROPERTY)
	private final String source;

	/** Name of the target component. */
	@JsonProperty(TARGET_PROPERTY)
	private final String target;

	/** Allow or deny. */
	@JsonProperty(POLICY_TYPE_PROPERTY)
	private final EPolicyType policyType;

	/** The bend points of the policy arrow in the editor. */
	@JsonProperty(POINTS_PROPERTY)
	private final List<Point> points;

	/** The dependencies that are accepted although the policy denies them. */
	@JsonProperty(TOLERATED_DEPENDENCIES_PROPERTY)
	private final List<TypeDependencyInfo> toleratedDependencies;

	/** Constructor. */
	@JsonCreator
	public ArchitecturePolicyInfo(@JsonProperty(SOURCE_PROPERTY) String source,
			@JsonProperty(TARGET_PROPERTY) String target, @JsonProperty(POLICY_TYPE_PROPERTY) EPolicyType policyType,
			@JsonProperty(POINTS_PROPERTY) List<Point> points,
			@JsonProperty(TOLERATED_DEPENDENCIES_PROPERTY) List<TypeDependencyInfo> toleratedDependencies) {
		this.source = source;
		this.target = target;
		this.policyType = policyType;
		this.points = points == null ? new ArrayList<>() : points;
		this.toleratedDependencies = toleratedDependencies == null ? new ArrayList<>() : toleratedDependencies;
	}

	/** Returns the name of the source component. */
	public String getSource() {
		return source;
	}

	/** Returns the name of the target component. */
	public String getTarget() {
		return target;
	}

	/** Returns whether the policy allows or denies dependencies. */
	public EPolicyType getPolicyType() {
		return policyType;
	}

	/** Returns the bend points of the policy arrow. */
	public List<Point> getPoints() {
		return points;
	}

	/** Returns the dependencies accepted although the policy denies them. */
	public List<TypeDependencyInfo> getToleratedDependencies() {
		return toleratedDependencies;
	}
}
