package com.melnevo.index.admin.instance_comparison;

/** The state of an instance comparison snapshot creation or comparison computation. */
public enum EInstanceComparisonStatus {

	/** Still running. */
	IN_PROGRESS,

	/** Finished successfully. */
	SUCCESS,

	/** Finished with an error. */
	FAILURE
}
