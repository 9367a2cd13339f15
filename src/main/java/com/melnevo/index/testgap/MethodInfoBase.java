package com.melnevo.index.testgap;

import java.util.Comparator;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Base class for data about a method given by its location (uniform path and region) and its {@link MethodInfo}.
 * Instances are ordered by uniform path, then region.
 */
public abstract class MethodInfoBase implements Comparable<MethodInfoBase> {

	/** Orders by uniform path, then region. */
	private static final Comparator<MethodInfoBase> COMPARATOR = Comparator.comparing(MethodInfoBase::getUniformPath)
			.thenComparing(MethodInfoBase::getAssociatedRegion, OffsetBasedRegion::compareTo);

	/** The uniform path of the file containing the method. */
	private final String uniformPath;

	/** The region of the method in its file. */
	private final OffsetBasedRegion associatedRegion;

	/** The information about the method. */
	private final MethodInfo methodInfo;

	/** Constructor. */
	protected MethodInfoBase(String uniformPath, OffsetBasedRegion associatedRegion, MethodInfo methodInfo) {
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
		this.methodInfo = methodInfo;
	}

	/** Returns the uniform path of the file containing the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method in its file. */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the information about the method. */
	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	@Override
	public int compareTo(MethodInfoBase other) {
		return COMPARATOR.compare(this, other);
	}
}
