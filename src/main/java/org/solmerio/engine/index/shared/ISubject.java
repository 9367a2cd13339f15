package org.solmerio.engine.index.shared;

/** Objects of this type can belong to a {@link ESubjectType} and are identified by an ID. */
public interface ISubject {

	/** Returns the ID of the subject. */
	public String getSubjectId();

	/** Returns the {@link ESubjectType} of this subject. */
	public ESubjectType getSubjectType();
}
