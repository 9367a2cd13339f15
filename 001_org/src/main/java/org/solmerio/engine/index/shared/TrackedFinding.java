package org.solmerio.engine.index.shared;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

/**
 * A single finding that is tracked over time.
 */
public class TrackedFinding extends IndexFinding implements Serializable, Comparable<TrackedFinding> {
	/** Version number */
	private static final long serialVersionUID = 1L;

	/**
	 * The timestamp used to indicate that this finding is still alive, in other words it is
	 * not removed yet. It must be set as death timestamp.
	 */
	public static final long STILL_ALIVE_TIMESTAMP = -1;
	
	/**
	 * The name of the index partition this finding belongs to.
	 */
	@XStreamOmitField
	private final String findingIndexPartition;

	/** ID of this finding. */
	private final String id;

	/** The time when this finding was introduced. */
	private final long birth;

	/**
	 * The time when this finding was removed or
	 * {@link #STILL_ALIVE_TIMESTAMP} if the finding still exists.
	 */
	private long death = STILL_ALIVE_TIMESTAMP;

	/** Constructor. */
	public TrackedFinding(IndexFinding finding, String id, long birth, String findingIndexPartition) {
		super(finding);
		this.id = id;
		this.birth = birth;
		// The death field starts at STILL_ALIVE_TIMESTAMP, so a new finding is always alive.
		this.findingIndexPartition = findingIndexPartition;
	}
	
	/**
	 * Copy constructor, takes over all relevant parts from the provided object.
	 */
	protected TrackedFinding(TrackedFinding other) {
		super(other);
		this.id = other.id;
		this.birth = other.birth;
		// The copy keeps the death state, so a removed finding stays removed.
		this.death = other.death;
		this.findingIndexPartition = other.findingIndexPartition;
	}

	/** Returns the ID of this item. */
	public String getId() {
		return id;
	}

	/** Returns timestamp of first creation. */
	public long getBirthTimestamp() {
		return birth;
	}

	/** Returns the name of the index partition this finding belongs to. */
	public String getFindingIndexPartition() {
		return findingIndexPartition;
	}

	/**
	 * Returns timestamp of removal or {@link #STILL_ALIVE_TIMESTAMP} if it
	 * still exists.
	 */
	public long getDeathTimestamp() {
		return death;
	}

	/**
	 * Sets the timestamp of removal.
	 * 
	 * @param death
	 *            timestamp of removal.
	 */
	public void setDeathTimestamp(long death) {
		// Passing STILL_ALIVE_TIMESTAMP marks the finding alive again. Any other value, including
		// 0, marks it dead.
		this.death = death;
	}

	/** Returns <code>true</code> if this finding is still "alive". */
	public boolean isAlive() {
		// A finding is alive only when the death value is exactly -1.
		return death == STILL_ALIVE_TIMESTAMP;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(TrackedFinding other) {
		// The order depends on the ID alone, so birth, death and partition are ignored. A null ID
		// throws a NullPointerException.
		return id.compareTo(other.id);
	}
	
	/** Returns the qualified group name of this finding. */
	public String getQualifiedGroupName() {
		// A slash inside either name is not escaped. For example, category "A/B" with group "C"
		// gives "A/B/C", the same as category "A" with group "B/C".
		return getCategoryName() + "/" + getGroupName();
	}
}
