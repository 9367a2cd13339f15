package com.melnevo.core.utils;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A user's interaction with an item (e.g. a viewed project), identified by the item's identifier, at a point in time
 * given in milliseconds since the epoch.
 */
@IndexValueClass
public record TimestampedInteraction(long timestamp, String identifier) implements Serializable {

	/** Orders interactions by their timestamp, oldest first. */
	public static final Comparator<TimestampedInteraction> TIMESTAMPED_INTERACTION_COMPARATOR = Comparator
			.comparingLong(TimestampedInteraction::timestamp);
}
