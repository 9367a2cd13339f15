package com.melnevo.service.testgap.index;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Data about which methods of the analyzed project have last changed timestamps, last tested timestamps and cross coverage annotations.
 */
public class UnassessedTestGapData {

	/**
	 * Value of {@link UnassessedMethodData#lastTestTimestamp} for a method that has not been tested.
	 */
	public static final int UNTESTED_TIMESTAMP = -1;

	private final List<UnassessedMethodData> methods = new ArrayList<>();

	/**
	 * The given methods are copied into this object's own list, so later changes to the argument
	 * list do not affect it.
	 */
	public UnassessedTestGapData(List<UnassessedMethodData> unassendMethods) {
		methods.addAll(unassendMethods);
	}

	public UnassessedTestGapData() {
		// nothing to do here
	}

	public void addMethod(UnassessedMethodData methodData) {
		methods.add(methodData);
	}

	/** All unassessed methods. */
	public List<UnassessedMethodData> getMethods() {
		// Returns the internal mutable list, so changes made by callers are visible in this
		// object.
		return methods;
	}

	@Override
	public String toString() {
		return "UnassessedTestGapData [" + methods + "]";
	}

	/**
	 * Holds information about a single analyzed method.
	 */
	public static class UnassessedMethodData {

		private final MethodLocation location;

		private final long lastChangeTimestamp;

		/**
		 * Holds UNTESTED_TIMESTAMP when the method has never been tested.
		 */
		private final long lastTestTimestamp;

		private final long creationTimestamp;

		private final boolean isExecutedByCrossAnnotation;

		private final String methodName;

		public UnassessedMethodData(MethodLocation location, long creationTimestamp, long lastChangeTimestamp,
									long lastTestTimestamp, boolean isExecutedByCrossAnnotation, String methodName) {
			this.location = location;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastTestTimestamp = lastTestTimestamp;
			this.creationTimestamp = creationTimestamp;
			this.isExecutedByCrossAnnotation = isExecutedByCrossAnnotation;
			this.methodName = methodName;
		}

		/**
		 * The method's uniform path and region.
		 */
		public MethodLocation getLocation() {
			return location;
		}

		/**
		 * The timestamp of the last change of this method.
		 */
		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		/**
		 * The timestamp at which this method was last tested.
		 */
		public long getLastTestTimestamp() {
			return lastTestTimestamp;
		}

		/**
		 * Whether this method is executed according to a cross annotation.
		 */
		public boolean isExecutedByCrossAnnotation() {
			return isExecutedByCrossAnnotation;
		}

		public long getCreationTimestamp() {
			return creationTimestamp;
		}

		public String getMethodName() {
			return methodName;
		}

		/**
		 * Returns a copy that keeps the region and all timestamps and changes only the path.
		 */
		public UnassessedMethodData withUniformPath(String newUniformPath) {
			return new UnassessedMethodData(new MethodLocation(newUniformPath, location.getRegion()),
					creationTimestamp, lastChangeTimestamp, lastTestTimestamp, isExecutedByCrossAnnotation, methodName);
		}

		/**
		 * Returns a copy; instances are immutable, so callers must use the returned object.
		 */
		public UnassessedMethodData withLastChangeTimestamp(long lastChangeTimestamp) {
			return new UnassessedMethodData(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp,
					isExecutedByCrossAnnotation, methodName);
		}

		@Override
		public String toString() {
			return "UnassessedMethodData [location=" + location + ", methodName=" + methodName
					+ ", lastChangeTimestamp="
					+ lastChangeTimestamp + ", lastTestTimestamp=" + lastTestTimestamp + ", creationTimestamp="
					+ creationTimestamp + ", isExecutedByCrossAnnotation=" + isExecutedByCrossAnnotation + "]";
		}
	}

}
