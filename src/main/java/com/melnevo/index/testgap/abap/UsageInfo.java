package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoBase;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** How often a method (e.g. an ABAP method traced in production) was executed within a time frame. */
public class UsageInfo extends MethodInfoBase {

	/** The number of executions of the method. */
	private final long executionCount;

	/** Constructor. */
	public UsageInfo(String uniformPath, OffsetBasedRegion associatedRegion, long executionCount,
			MethodInfo methodInfo) {
		super(uniformPath, associatedRegion, methodInfo);
		this.executionCount = executionCount;
	}

	/** Returns the number of executions of the method. */
	public long getExecutionCount() {
		return executionCount;
	}
}
