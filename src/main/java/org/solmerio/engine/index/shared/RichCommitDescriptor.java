package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * An extension of {@link ParentedCommitDescriptor} that also carries scheduling
 * hints and pre-announcements about further commits that may be scheduled.
 */
public class RichCommitDescriptor extends ParentedCommitDescriptor {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** List of commits that should be scheduled besides this commit. */
	private final List<CommitDescriptor> schedulingHints = new ArrayList<>();

	/** List of commits that should be announced to the scheduler. */
	private final List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();

	/**
	 * If this flag is set, this {@link CommitDescriptor} holds only the hints
	 * and pre-announcement lists, all other fields are not relevant. If true,
	 * the actual data fields of this class must not be accessed.
	 */
	private boolean onlyHints = false;

	/** Signals that this trigger wants external data triggers to be scheduled too */
	private boolean scheduleExternalDataTriggers;

	/** Constructor. */
	public RichCommitDescriptor(CommitDescriptor commitDescriptor,
			List<CommitDescriptor> parentCommits,
			List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements) {
		// Both lists are copied element by element, so later changes to the caller's lists do not
		// affect this descriptor; a null list throws a NullPointerException.
		super(commitDescriptor, parentCommits);
		this.schedulingHints.addAll(schedulingHints);
		this.schedulingPreAnnouncements.addAll(schedulingPreAnnouncements);
	}

	/** Returns the scheduling hints. */
	public UnmodifiableList<CommitDescriptor> getSchedulingHints() {
		return CollectionUtils.asUnmodifiable(schedulingHints);
	}

	/** Returns {@link #schedulingPreAnnouncements}. */
	public List<CommitDescriptor> getSchedulingPreAnnouncements() {
		// Unlike getSchedulingHints, this returns the internal list itself, so changes made by
		// callers alter this descriptor.
		return schedulingPreAnnouncements;
	}

	/**
	 * Creates a {@link RichCommitDescriptor} that contains nothing but the
	 * given schedulingHints and schedulingPreAnnouncements.
	 */
	public static RichCommitDescriptor createHintsOnlyDescriptor(
			List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements) {
		// The commit and the empty parent list only satisfy the superclass constructor; onlyHints
		// marks them as data that must not be read.
		RichCommitDescriptor descriptor = new RichCommitDescriptor(
				new CommitDescriptor("invalid", 0), Collections.emptyList(),
				schedulingHints, schedulingPreAnnouncements);
		// Set after construction because the constructor takes no flag;
		// scheduleExternalDataTriggers stays false here.
		descriptor.onlyHints = true;
		return descriptor;
	}

	/**
	 * If true, the given {@link CommitDescriptor} was created as a
	 * {@link RichCommitDescriptor} via {@link #createHintsOnlyDescriptor} and
	 * its fields must hence not be accessed. Otherwise, its data fields can be
	 * accessed.
	 */
	public static boolean isOnlyHints(CommitDescriptor descriptor) {
		// False for null and for any descriptor that is not a RichCommitDescriptor, since
		// instanceof is false for both.
		return (descriptor instanceof RichCommitDescriptor)
				&& ((RichCommitDescriptor) descriptor).onlyHints;
	}

	/** Returns whether the given descriptor was asked to schedule external data triggers */
	public static boolean isScheduleExternalDataTriggers(CommitDescriptor descriptor) {
		// False for null and for plain descriptors, and false for rich ones until the setter is
		// called.
		return (descriptor instanceof RichCommitDescriptor)
				&& ((RichCommitDescriptor) descriptor).scheduleExternalDataTriggers;
	}

	/** Sets whether the external data triggers should be scheduled as well */
	public void setScheduleExternalDataTriggers(boolean scheduleExternalDataTriggers) {
		this.scheduleExternalDataTriggers = scheduleExternalDataTriggers;
	}
}
