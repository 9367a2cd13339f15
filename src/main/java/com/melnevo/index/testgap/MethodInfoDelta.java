package com.melnevo.index.testgap;

import java.util.Objects;

import org.solmerio.engine.index.core.KeyDelta;

/**
 * The delta of the {@link MethodInfoIndex} in one commit: the uniform paths of the files whose method infos were
 * added, changed or deleted.
 */
public class MethodInfoDelta extends KeyDelta {

	private static final long serialVersionUID = 1L;

	/** Creates the delta from the key delta of the {@link MethodInfoIndex}. */
	public MethodInfoDelta(KeyDelta methodInfoIndexDelta) {
		super(methodInfoIndexDelta.getAddedOrChangedKeys(), methodInfoIndexDelta.getDeletedKeys());
	}

	/** A method that was changed in the commit: its location before and after the change. */
	public static class ChangedMethod {

		/** The location of the method before the change. */
		private final MethodLocation oldMethod;

		/** The location of the method after the change. */
		private final MethodLocation newMethod;

		/** Constructor. */
		public ChangedMethod(MethodLocation oldMethod, MethodLocation newMethod) {
			this.oldMethod = oldMethod;
			this.newMethod = newMethod;
		}

		/** Returns the location of the method before the change. */
		public MethodLocation getOldMethod() {
			return oldMethod;
		}

		/** Returns the location of the method after the change. */
		public MethodLocation getNewMethod() {
			return newMethod;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ChangedMethod)) {
				return false;
			}
			ChangedMethod other = (ChangedMethod) obj;
			return oldMethod.equals(other.oldMethod) && newMethod.equals(other.newMethod);
		}

		@Override
		public int hashCode() {
			return Objects.hash(oldMethod, newMethod);
		}

		@Override
		public String toString() {
			return oldMethod + " -> " + newMethod;
		}
	}
}
