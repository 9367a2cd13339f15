package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Superclass for entries in history of paths or methods. */
@ExportToJavaScript
public class ElementHistoryEntry extends CommitAssociatedObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The JSON property name. */
	protected static final String CHANGE_TYPE_PROPERTY = "changeType";

	/** The JSON property for the origin path. */
	protected static final String ORIGIN_PATH_PROPERTY = "originPath";

	/** The JSON property for the origin commit. */
	protected static final String ORIGIN_COMMIT_PROPERTY = "originCommit";

	/**
	 * The type of the change (ADD, DELETE, EDIT). If this ElementHistoryEntry representes an element for which the
	 * origin was changed, this variable will be ORIGIN_CHANGE.
	 */
	@JsonProperty(CHANGE_TYPE_PROPERTY)
	private final ERepositoryChangeType changeType;

	/**
	 * The path of the associated origin. Null for changes of any type except ORGIN_CHANGE.
	 */
	@JsonProperty(ORIGIN_PATH_PROPERTY)
	@Nullable
	private final String originPath;

	/**
	 * The commit of the linked origin. Null for changes of any type except ORGIN_CHANGE.
	 */
	@JsonProperty(ORIGIN_COMMIT_PROPERTY)
	@Nullable
	private final CommitDescriptor originCommit;

	/**
	 * Creates a new ElementHistoryEntry representing a simple change (adding, editing, deleting) of the element. Use
	 * the other constructor for an element whose origin changed.
	 */
	public ElementHistoryEntry(ERepositoryChangeType changeType, CommitDescriptor commit) throws SolmeRioException {
		// The base class holds the commit; this constructor only adds the change type and leaves
		// the origin empty.
		super(commit);

		// Only ADD, EDIT and DELETE are accepted here. ORIGIN_CHANGE and any other type throw,
		// because they need an origin path and commit that only the other constructor takes. A
		// null change type fails with a NullPointerException on the equals call.
		if (!changeType.equals(ERepositoryChangeType.ADD) && !changeType.equals(ERepositoryChangeType.EDIT)
				&& !changeType.equals(ERepositoryChangeType.DELETE)) {
			throw new SolmeRioException(
					"You cannot instantiate a ElementHistory for a changed origin when no origin path and origin version are given.");
		}

		this.changeType = changeType;
		// Simple changes keep both origin fields null, so toString prints no origin part and
		// equals compares them as null.
		originPath = null;
		originCommit = null;
	}

	/**
	 * Creates a new ElementHistoryEntry representing a change of the origin of an element (a commit in which a file is
	 * moved from one location to another).
	 */
	public ElementHistoryEntry(String originPath, CommitDescriptor originCommit, CommitDescriptor commit) {
		super(commit);
		// Only the origin path is checked. The origin commit is stored as given and may be null.
		CCSMAssert.isNotNull(originPath,
				"Should not instantiate an element history for a change in origin with an origin path of null");
		// The change type is always ORIGIN_CHANGE here, whatever the caller intends.
		this.changeType = ERepositoryChangeType.ORIGIN_CHANGE;
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/** Copy constructor. */
	protected ElementHistoryEntry(ElementHistoryEntry other) {
		// The copy shares the same commit and origin references. Subclasses use it to wrap an
		// existing entry.
		super(other.getCommit());
		changeType = other.changeType;
		originPath = other.originPath;
		originCommit = other.originCommit;
	}

	/** JSON constructor. */
	@JsonCreator
	protected ElementHistoryEntry(@JsonProperty(CHANGE_TYPE_PROPERTY) ERepositoryChangeType changeType,
			@JsonProperty(ORIGIN_PATH_PROPERTY) String originPath,
			@JsonProperty(ORIGIN_COMMIT_PROPERTY) CommitDescriptor originCommit,
			@JsonProperty("commit") CommitDescriptor commit) {
		// No validation happens here, so a deserialized entry may combine any change type with any
		// origin values.
		super(commit);
		this.changeType = changeType;
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/** Returns the {@link #changeType}. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Return the path of the linked origin if the change is of type ORIGIN_CHANGE, otherwise null. */
	public String getOriginPath() {
		return originPath;
	}

	/** Return the commit of the linked origin if the change is of type ORIGIN_CHANGE, otherwise null. */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(changeType);
		result.append(" @ ");
		result.append(getCommit());
		// The origin is printed only when the path is set, giving the form "<type> @ <commit>
		// origin: <path> @ <originCommit>".
		if (originPath != null) {
			result.append(" origin: ");
			result.append(originPath);
			result.append(" @ ");
			result.append(originCommit);
		}
		return result.toString();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// The hash includes the base hash so it stays consistent with equals, which also checks
		// super.equals.
		return Objects.hash(super.hashCode(), changeType, originPath, originCommit);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing with getClass means a subclass instance never equals a plain
		// ElementHistoryEntry, even when all its fields match.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		ElementHistoryEntry that = (ElementHistoryEntry) o;
		return changeType == that.changeType && Objects.equals(originPath, that.originPath)
				&& Objects.equals(originCommit, that.originCommit);
	}
}
