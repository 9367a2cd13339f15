/*
 * Maps each sortable task property to a comparator over Task, so tasks can be ordered by a chosen
 * column. Each constant supplies its own comparator through createComparator, and every comparator
 * orders the smallest value first.
 */
package com.melnevo.service.tasks;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;
import org.solmerio.engine.service.shared.data.Task;

/** List of sort properties used for paging tasks. */
public enum ETaskSortProperty {
	ID {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> Integer.compare(t1.getId(), t2.getId());
		}
	},
	SUBJECT {
		@Override
		protected Comparator<Task> createComparator() {
			// ObjectUtils.compare is null-safe and places a null subject before any non-null one;
			// the same holds for the other ObjectUtils-based constants.
			return (t1, t2) -> ObjectUtils.compare(t1.getSubject(), t2.getSubject());
		}
	},
	AUTHOR {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getAuthor(), t2.getAuthor());
		}
	},
	ASSIGNEE {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getAssignee(), t2.getAssignee());
		}
	},
	CREATED {
		@Override
		protected Comparator<Task> createComparator() {
			// Timestamps compare as longs, so the earlier creation time sorts first.
			return (t1, t2) -> Long.compare(t1.getCreated(), t2.getCreated());
		}
	},
	UPDATED {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> Long.compare(t1.getUpdated(), t2.getUpdated());
		}
	},
	UPDATED_BY {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getUpdatedBy(), t2.getUpdatedBy());
		}
	},
	STATUS {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getStatus(), t2.getStatus());
		}
	},
	RESOLUTION {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getResolution(), t2.getResolution());
		}
	},
	SUMMARY {
		@Override
		protected Comparator<Task> createComparator() {
			// Casts both tasks to ResolvedTask, so this comparator works only on ResolvedTask
			// instances, and a plain Task throws ClassCastException. It sorts by open findings
			// count with the fewest first, for example 0 before 3.
			return (t1, t2) -> ObjectUtils.compare(((ResolvedTask) t1).getOpenFindingsCount(),
					((ResolvedTask) t2).getOpenFindingsCount());
		}
	};

	/** Creates and returns a comparator for the requested property. */
	protected abstract Comparator<Task> createComparator();

}
