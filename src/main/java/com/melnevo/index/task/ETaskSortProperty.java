package com.melnevo.index.task;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Properties to sort {@link Task}s by. The assignment of sort property and
 * {@link Comparator} is such that each {@link Comparator} only ever looks at
 * one property.
 */
public enum ETaskSortProperty {

	/** The ID of the task. */
	ID {
		@Override
		protected Comparator<Task> createComparator() {
			// Integer.compare is used instead of subtraction so large IDs cannot overflow.
			return (t1, t2) -> Integer.compare(t1.getId(), t2.getId());
		}
	},
	/** The subject of the task. */
	SUBJECT {
		@Override
		protected Comparator<Task> createComparator() {
			// ObjectUtils.compare orders null before any non-null value, so tasks without a
			// subject sort first in ascending order.
			return (t1, t2) -> ObjectUtils.compare(t1.getSubject(), t2.getSubject());
		}
	},
	/** The author of the task. */
	AUTHOR {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getAuthor(), t2.getAuthor());
		}
	},
	/** The assignee of the task. */
	ASSIGNEE {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getAssignee(), t2.getAssignee());
		}
	},
	/** The creation time of the task. */
	CREATED {
		@Override
		protected Comparator<Task> createComparator() {
			// Timestamps are longs and are compared without subtraction, so there is no overflow.
			return (t1, t2) -> Long.compare(t1.getCreated(), t2.getCreated());
		}
	},
	/** The update time of the task. */
	UPDATED {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> Long.compare(t1.getUpdated(), t2.getUpdated());
		}
	},
	/** The name of the user who made the latest update. */
	UPDATED_BY {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getUpdatedBy(), t2.getUpdatedBy());
		}
	},
	/** The task status. */
	STATUS {
		@Override
		protected Comparator<Task> createComparator() {
			// Status and resolution are ordered by their natural ordering, not alphabetically by
			// name.
			return (t1, t2) -> ObjectUtils.compare(t1.getStatus(), t2.getStatus());
		}
	},
	/** The task resolution. */
	RESOLUTION {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getResolution(), t2.getResolution());
		}
	};

	/**
	 * Creates a new {@link Comparator} to sort by the {@link ETaskSortProperty}
	 * that is represented by the enum constant.
	 */
	protected abstract Comparator<Task> createComparator();

}
