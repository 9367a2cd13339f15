package com.melnevo.service.tasks;

/** Enum of supported sorting orders */
public enum ETaskSortOrder {
	/** Ascending sorting, i.e. smallest element first. */
	ASCENDING,
	/** Descending sorting, i.e. biggest element first. */
	DESCENDING;
}
